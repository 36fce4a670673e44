// The Android host's part that Robolectric does not do, for the tests and the launcher: binding
// RoboSpice's service, and a stand-in for the WebView renderer that takes the view's size and
// records what was posted to it.
package launch;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class Host {
	private Host() {
	}

	/** Lets SpiceManager bind JacksonSpringAndroidSpiceService as the device would. */
	public static void bindSpiceService() {
		Application app = RuntimeEnvironment.getApplication();
		JacksonSpringAndroidSpiceService service = Robolectric.setupService(JacksonSpringAndroidSpiceService.class);
		ComponentName name = new ComponentName(app, JacksonSpringAndroidSpiceService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent().setComponent(name)));
		// On a device, unbinding does not call onServiceDisconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/** Stands in for the renderer: a WebView gets the size its parent lays out and keeps its last post. */
	@Implements(WebView.class)
	public static class Renderer extends ShadowWebView {
		@RealObject
		WebView real;
		public String postedUrl;
		public byte[] postedData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedData = postData;
		}

		@Implementation
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			reflector(ViewReflector.class, real).onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Implementation
		protected boolean setFrame(int left, int top, int right, int bottom) {
			return reflector(ViewReflector.class, real).setFrame(left, top, right, bottom);
		}
	}

	@ForType(View.class)
	interface ViewReflector {
		@Direct
		void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}
}

// Starts one of the apps the way it is used here: the stand-in backend up, the activity opened
// under Robolectric (the Android host), a tab shown, then the texts on screen and the HTML given to
// each shown WebView printed and a screenshot saved to target/screens/<app>.png.
// Run: mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dapp=fund|partner [-Dtab=N]
// [-Dclick=<view id name>] [-Dqualifiers=large]
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Host.Renderer.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		String app = System.getProperty("app", "fund");
		int tab = Integer.parseInt(System.getProperty("tab", "0"));
		if (System.getProperty("qualifiers") != null)
			RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Backend.start();
		Host.bindSpiceService();
		try {
			Class<? extends Activity> type = app.equals("fund") ? dalleto.ru.MainActivity.class
					: com.sytavex.srogen.MainActivity.class;
			Activity activity = Robolectric.buildActivity(type).setup().get();
			settle();
			View pager = activity.findViewById(dalleto.ru.R.id.pager);
			if (pager != null)
				((ViewPager) pager).setCurrentItem(tab, false);
			else
				((ViewGroup) activity.findViewById(com.sytavex.srogen.R.id.tabbar)).getChildAt(tab).performClick();
			settle();
			if (System.getProperty("click") != null) {
				activity.findViewById(activity.getResources().getIdentifier(System.getProperty("click"), "id", activity.getPackageName())).performClick();
				settle();
			}
			View root = activity.getWindow().getDecorView();
			print(root);
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File("target/screens/" + app + ".png");
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screenshot: " + file.getAbsolutePath());
		} finally {
			Backend.stop();
		}
	}

	/** Lets pictures arrive from their threads and the main looper run what they post. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 80; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(25);
		}
	}

	static void print(View view) {
		// A WebView lays out as 0x0 here, so its parent tells whether it is on screen.
		View onScreen = view instanceof WebView ? (View) view.getParent() : view;
		if (!view.isShown() || !onScreen.getGlobalVisibleRect(new Rect()))
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("text: " + ((TextView) view).getText());
		if (view instanceof WebView) {
			WebView web = (WebView) view;
			if (shadowOf(web).getLastLoadDataWithBaseURL() != null)
				System.out.println("html: " + shadowOf(web).getLastLoadDataWithBaseURL().data);
			else if (shadowOf(web).getLastLoadData() != null)
				System.out.println("html: " + shadowOf(web).getLastLoadData().data);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}

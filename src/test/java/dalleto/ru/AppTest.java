package dalleto.ru;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;
import launch.Host;

/** Runs AsyncTasks in place, the stand-in backend around each test, and the host's part. */
public abstract class AppTest {
	@Before
	public void startBackend() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Backend.start();
		Host.bindSpiceService();
	}

	/** The activity a test opened; it is closed after the test, as a user leaving would. */
	protected ActivityController<? extends Activity> controller;

	public <T extends Activity> T launch(Class<T> type) {
		close();
		controller = Robolectric.buildActivity(type).setup();
		idle();
		return type.cast(controller.get());
	}

	protected void close() {
		if (controller != null)
			controller.pause().stop().destroy();
		controller = null;
	}

	@After
	public void stopBackend() {
		close();
		Backend.stop();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (pictures arrive on other threads). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(25);
		}
		idle();
		assertTrue("condition not met in time", condition.getAsBoolean());
	}

	/** The texts of the shown TextViews below a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> result = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE)
			return result;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			result.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				result.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return result;
	}

	public static String html(View root, int webViewId) {
		WebView web = (WebView) root.findViewById(webViewId);
		if (shadowOf(web).getLastLoadDataWithBaseURL() != null)
			return shadowOf(web).getLastLoadDataWithBaseURL().data;
		return shadowOf(web).getLastLoadData() == null ? null : shadowOf(web).getLastLoadData().data;
	}
}

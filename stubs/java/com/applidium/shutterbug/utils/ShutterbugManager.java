// Stand-in for Shutterbug's image manager (not served by any registry here): fetches a picture
// off the UI thread, decodes it and sets it on the view, unless the view was given another URL
// meanwhile.
package com.applidium.shutterbug.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ShutterbugManager {
	private static ShutterbugManager sShared;

	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public static synchronized ShutterbugManager getSharedImageManager(Context context) {
		if (sShared == null)
			sShared = new ShutterbugManager();
		return sShared;
	}

	public void download(final String url, final ImageView view) {
		view.setTag(view.getId(), url);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap;
				try (InputStream in = new URL(url).openStream()) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (bitmap != null && url.equals(view.getTag(view.getId())))
							view.setImageBitmap(bitmap);
					}
				});
			}
		});
	}
}

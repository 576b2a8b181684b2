/*
 * Stand-in for afinal's FinalBitmap (no registry serves afinal): downloads an image off the main
 * thread, decodes it near the asked size and shows it; the newest request for a view wins.
 */
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

public class FinalBitmap {

	private static FinalBitmap instance;

	/**
	 * The newest url asked for each view; views are held weakly.
	 */
	private final Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized FinalBitmap create(Context context) {
		if (instance == null) {
			instance = new FinalBitmap();
		}
		return instance;
	}

	public void display(final ImageView view, final String url, final int width, final int height) {
		requests.put(view, url);
		FinalHttp.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = load(url, width, height);
				if (bitmap == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(requests.get(view))) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap load(String url, int width, int height) {
		try {
			byte[] data = FinalHttp.request("GET", url, null, 10000);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			int sample = 1;
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			return null;
		}
	}
}

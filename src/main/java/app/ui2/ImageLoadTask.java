/*
 * Loads a drawable resource as a bitmap off the main thread, downscaled by powers of two against
 * the longest screen side, and keeps results in a static soft-reference cache keyed by resource
 * id. loadInto measures the screen once, on the first call with an activity, and queues the task
 * on a single-thread executor, so cache reads and writes in doInBackground run one at a time.
 * onPostExecute sets the bitmap only if the ImageView is still reachable.
 */
package app.ui2;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ImageLoadTask extends AsyncTask<Void,Void,Bitmap> {
	private final WeakReference<ImageView> imageViewRef;
	private final WeakReference<View> viewRef;
	private final Resources resources;
	private final int resId;

	private static int screenMaxSize = -1;
	private static final Map<Integer, SoftReference<Bitmap>> bitmapCache = new TreeMap<>();
	private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

	private ImageLoadTask(Resources resources, int resId, ImageView imageView, View view) {
		this.resources = resources;
		this.resId = resId;
		this.imageViewRef = new WeakReference<>(imageView);
		this.viewRef = new WeakReference<>(view);
	}

	public static void load(Activity activity, int resId) {
		// With no target views, the task only fills the cache for a later loadInto.
		loadInto(activity, resId, null, null);
	}

	public static void loadInto(Activity activity, int resId, ImageView imageView, View view) {
		Resources res = null;
		if(activity != null) {
			if(screenMaxSize <= 0) {
				final WindowManager wm = activity.getWindowManager();
				if(wm != null) {
					Display display = wm.getDefaultDisplay();
					if(display != null) {
						Point displaySize = new Point();
						display.getRealSize(displaySize);
						screenMaxSize = Math.max(displaySize.x, displaySize.y);
					}
				}
			}
			res = activity.getResources();
		}

		new ImageLoadTask(res, resId, imageView, view).executeOnExecutor(EXECUTOR);
	}

	@Override protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = null;
		final SoftReference<Bitmap> ref = ImageLoadTask.bitmapCache.get(this.resId);
		if(ref != null) {
			bitmap = ref.get();
		}

		// Decoding needs resources and a known screen size, so a task started without an activity
		// can only return a cached bitmap or null.
		if(bitmap == null && this.resources != null && ImageLoadTask.screenMaxSize > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeResource(this.resources, this.resId, options);
			final int w = options.outWidth;

			options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			int sz = w;
			// Doubles inSampleSize while half the current width still exceeds screenMaxSize, which
			// leaves a decoded width of at most twice the screen size. Example: width 4000 and
			// screen 1080 give 2000, which exceeds, so the sample becomes 2; 1000 fits and stops
			// the loop, giving a bitmap 2000 pixels wide.
			do {
				sz /= 2;
				if(sz <= ImageLoadTask.screenMaxSize)
					break;
				options.inSampleSize *= 2;
			} while(true);

			bitmap = BitmapFactory.decodeResource(this.resources, this.resId, options);
			if(bitmap != null) {
				ImageLoadTask.bitmapCache.put(this.resId, new SoftReference<>(bitmap));
			}
		}

		return bitmap;
	}

	@Override protected void onPostExecute(Bitmap bitmap) {
		ImageView imageView = this.imageViewRef.get();
		View view = this.viewRef.get();
		if(imageView != null && bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		if(view != null) {
			view.requestLayout();
		}
	}
}

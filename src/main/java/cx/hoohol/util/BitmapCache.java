package cx.hoohol.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import cx.hoohol.upnputil.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads cover images from http(s)://, file://, "@<drawable id>" and "@+name" (looked up in the
 * iconNames map) URIs, scales them down to a pixel count and caches them.
 * Flag bits: 0x100 list thumbnail (THUMB_SIZE pixels), 0x200 big cover (MAX_IMAGE_SIZE pixels),
 * 0x400 keep the thumbnail in SdcardCache, 0x800 keep it in the memory cache, 0x4000 keep it as
 * the last big cover (getCache1), 0x8000 the picture is an image item and is never cropped.
 * crop is the percentage cut off each edge of a cover.
 */
public class BitmapCache {
	private static final String TAG = "BitmapCache";

	/** Pixel counts of the cover qualities, ascending; Silanoid.albumQuality indexes it. */
	public static final int[] IMAGE_SIZE = { 320 * 240, 480 * 320, 800 * 480, 1280 * 800, 1920 * 1200 };
	public static int MAX_IMAGE_SIZE = IMAGE_SIZE[1];
	public static Bitmap.Config IMAGE_CONFIG = Bitmap.Config.RGB_565;
	public static final int THUMB_SIZE = 128 * 128;

	private static Context sContext;
	private static LruCache<String, Bitmap> sCache = newCache(800000);
	private static Bitmap sCache1;
	private static String sCache1Key;
	private static final Map<ImageView, String> sWanted = new WeakHashMap<ImageView, String>();

	private static LruCache<String, Bitmap> newCache(int bytes) {
		return new LruCache<String, Bitmap>(Math.max(bytes, 1)) {
			@Override
			protected int sizeOf(String key, Bitmap bm) {
				return bm.getRowBytes() * bm.getHeight();
			}
		};
	}

	public static void start(Context c) {
		sContext = c.getApplicationContext();
	}

	public static void stop() {
		clear();
		sContext = null;
	}

	public static void clear() {
		sCache.evictAll();
		sCache1 = null;
		sCache1Key = null;
	}

	/** Bytes the memory cache may hold; a change starts it empty. */
	public static void setSizeThreshold(int bytes) {
		if (bytes != sCache.maxSize()) {
			sCache = newCache(bytes);
		}
	}

	public static Bitmap getCache1() {
		return sCache1;
	}

	/** The size of the image at url as "640x480", "" when it cannot be read. */
	public static String httpBitmapSize(String url) {
		byte[] head = HttpUtil.downloadHead(url, 32768);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(head, 0, head.length, o);
		return o.outWidth > 0 ? o.outWidth + "x" + o.outHeight : "";
	}

	/** Not cached; at most w*h pixels (MAX_IMAGE_SIZE for 0); null when not loadable. */
	public static Bitmap loadBitmap(String uri, int w, int h) {
		byte[] data = sContext == null ? null : read(sContext.getResources(), uri, null);
		return data == null ? null : decode(data, w * h > 0 ? w * h : MAX_IMAGE_SIZE, 0);
	}

	public static Bitmap getBitmap(String uri, long flags, Map<String, Integer> iconNames, int crop) {
		return sContext == null ? null : getBitmap(sContext.getResources(), uri, (int) flags, iconNames, crop);
	}

	private static Bitmap getBitmap(Resources res, String uri, int flags, Map<String, Integer> iconNames, int crop) {
		if (uri == null || uri.equals("")) {
			return null;
		}
		if ((flags & 0x8000) != 0) {
			crop = 0;
		}
		String key = key(uri, flags, crop);
		Bitmap bm = sCache.get(key);
		if (bm == null && key.equals(sCache1Key)) {
			bm = sCache1;
		}
		if (bm != null) {
			return bm;
		}
		boolean sd = (flags & 0x400) != 0 && uri.startsWith("http") && SdcardCache.getEnabled();
		byte[] data = sd ? SdcardCache.get(key) : null;
		if (data != null) {
			bm = decode(data, Integer.MAX_VALUE, 0);
		} else {
			data = read(res, uri, iconNames);
			bm = data == null ? null : decode(data, (flags & 0x100) != 0 ? THUMB_SIZE : MAX_IMAGE_SIZE, crop);
			if (bm != null && sd) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
				SdcardCache.replace(key, bos.toByteArray());
			}
		}
		if (bm != null && (flags & 0x800) != 0) {
			sCache.put(key, bm);
		}
		if (bm != null && (flags & 0x4000) != 0) {
			sCache1 = bm;
			sCache1Key = key;
		}
		return bm;
	}

	/**
	 * Shows dflt at once and the picture when it is loaded: in the background when called on the
	 * UI thread, else on the calling thread. A view filled again meanwhile keeps its newer picture.
	 */
	public static void fillView(final Activity a, final ImageView v, final String uri, final Drawable dflt,
			final int flags, final Map<String, Integer> iconNames, final int crop) {
		synchronized (sWanted) {
			sWanted.put(v, uri);
		}
		Runnable job = new Runnable() {
			public void run() {
				final Bitmap bm = getBitmap(v.getResources(), uri, flags, iconNames, crop);
				onUiThread(a, new Runnable() {
					public void run() {
						synchronized (sWanted) {
							// only the latest call's uri object fills the view
							if (uri != sWanted.get(v)) return;
						}
						if (bm != null) v.setImageBitmap(bm);
						else v.setImageDrawable(dflt);
					}
				});
			}
		};
		if (Looper.myLooper() != Looper.getMainLooper()) {
			job.run();
		} else if (sCache.get(key(uri, flags, (flags & 0x8000) != 0 ? 0 : crop)) != null) {
			job.run();
		} else {
			v.setImageDrawable(dflt);
			AsyncTask.THREAD_POOL_EXECUTOR.execute(job);
		}
	}

	private static String key(String uri, int flags, int crop) {
		return uri + "#" + (flags & 0x300) + "/" + crop;
	}

	private static void onUiThread(Activity a, Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) r.run();
		else if (a != null) a.runOnUiThread(r);
		else new Handler(Looper.getMainLooper()).post(r);
	}

	// the encoded picture, null when there is none
	private static byte[] read(Resources res, String uri, Map<String, Integer> iconNames) {
		try {
			if (uri.startsWith("http://") || uri.startsWith("https://")) {
				byte[] data = HttpUtil.downloadData(uri);
				return data.length > 0 ? data : null;
			}
			InputStream in;
			if (uri.startsWith("file://")) {
				in = new FileInputStream(uri.substring(7));
			} else if (uri.startsWith("@+")) {
				Integer id = iconNames == null ? null : iconNames.get(uri);
				if (id == null) return null;
				in = res.openRawResource(id);
			} else if (uri.startsWith("@")) {
				in = res.openRawResource(Integer.parseInt(uri.substring(1)));
			} else {
				return null;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				bos.write(buf, 0, n);
			}
			in.close();
			return bos.toByteArray();
		} catch (Exception e) {
			Log.w(TAG, "cannot read " + uri + ": " + e);
			return null;
		}
	}

	// decoded with at most maxPixels pixels and crop percent cut off each edge
	private static Bitmap decode(byte[] data, int maxPixels, int crop) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, o);
		if (o.outWidth <= 0 || o.outHeight <= 0) {
			return null;
		}
		long pixels = (long) o.outWidth * o.outHeight;
		o.inSampleSize = 1;
		while (pixels / (4L * o.inSampleSize * o.inSampleSize) >= maxPixels) {
			o.inSampleSize *= 2;
		}
		o.inJustDecodeBounds = false;
		o.inPreferredConfig = IMAGE_CONFIG;
		Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, o);
		if (bm == null) {
			return null;
		}
		crop = Math.max(0, Math.min(crop, 40));
		if (crop > 0) {
			int dx = bm.getWidth() * crop / 100, dy = bm.getHeight() * crop / 100;
			bm = Bitmap.createBitmap(bm, dx, dy, bm.getWidth() - 2 * dx, bm.getHeight() - 2 * dy);
		}
		pixels = (long) bm.getWidth() * bm.getHeight();
		if (pixels > maxPixels) {
			double f = Math.sqrt((double) maxPixels / pixels);
			bm = Bitmap.createScaledBitmap(bm, Math.max(1, (int) (bm.getWidth() * f)),
					Math.max(1, (int) (bm.getHeight() * f)), true);
		}
		return bm;
	}
}

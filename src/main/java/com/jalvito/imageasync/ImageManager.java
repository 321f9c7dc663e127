package com.jalvito.imageasync;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.jalvito.util.ImageUtil;
import com.jalvito.util.SDCardManager;
import com.jalvito.util.Sha1;
import com.jalvito.util.WebServiceClient;

/**
 * Loads images into ImageViews in the background. The view shows the placeholder until the image
 * comes. An image is kept in memory and on disk under its address and timestamp, so a new
 * timestamp fetches it again.
 */
public class ImageManager {

	public interface OnImageLoadedListener {
		/** placeholder is true when the image could not be had and the placeholder stays. */
		void onImageLoaded(boolean placeholder);
	}

	private static ImageManager instance;
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	/** The image each view waits for: a view reused for another image drops the older one. */
	private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

	public static ImageManager getInstance() {
		if (instance == null) {
			instance = new ImageManager();
		}
		return instance;
	}

	public void getImage(ImageView view, String url, long timestamp, Bitmap placeholder) {
		getImage(view, url, timestamp, placeholder, false, null);
	}

	/** rounded: the image is shown as a rounded square (avatars). */
	public void getImage(ImageView view, String url, long timestamp, Bitmap placeholder, boolean rounded) {
		getImage(view, url, timestamp, placeholder, rounded, null);
	}

	public void getImage(final ImageView view, final String url, long timestamp, final Bitmap placeholder,
			final boolean rounded, final OnImageLoadedListener listener) {
		final String key = url + "#" + timestamp + (rounded ? "#r" : "");
		Bitmap cached = memory.get(key);
		wanted.put(view, key);
		if (cached != null) {
			view.setImageBitmap(cached);
			if (listener != null) {
				listener.onImageLoaded(false);
			}
			return;
		}
		view.setImageBitmap(placeholder);
		final File file = new File(SDCardManager.getImageDir(), Sha1.getHash(url) + "_" + timestamp);
		final Handler main = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = load(url, file);
				if (bitmap != null && rounded) {
					bitmap = ImageUtil.getRoundedSquareBitmap(bitmap);
				}
				final Bitmap result = bitmap;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (result != null) {
							memory.put(key, result);
						}
						if (!key.equals(wanted.get(view))) {
							return;
						}
						wanted.remove(view);
						if (result != null) {
							view.setImageBitmap(result);
						}
						if (listener != null) {
							listener.onImageLoaded(result == null);
						}
					}
				});
			}
		});
	}

	/** The image from the disk cache, or else from the network (then cached); null when neither works. */
	private Bitmap load(String url, File file) {
		try {
			if (!file.exists()) {
				HttpURLConnection c = (HttpURLConnection) new URL(WebServiceClient.serverUrl(url)).openConnection();
				if (c.getResponseCode() >= 400) {
					return null;
				}
				File part = new File(file.getPath() + ".part");
				FileOutputStream out = new FileOutputStream(part);
				out.write(WebServiceClient.read(c.getInputStream()));
				out.close();
				part.renameTo(file);
			}
			return BitmapFactory.decodeFile(file.getPath());
		} catch (Exception e) {
			return null;
		}
	}
}

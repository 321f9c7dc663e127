package com.jalvito.util;

import java.io.File;

import android.content.Context;
import android.os.Environment;

/**
 * Where the app keeps its files: offline copies of replies, cached images and photos.
 */
public class SDCardUtil {

	public static boolean isSDMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The app's directory on external storage, or in internal storage when there is none. */
	public static String getContentDir(Context context) {
		File dir = isSDMounted() ? context.getExternalFilesDir(null) : null;
		if (dir == null) {
			dir = context.getFilesDir();
		}
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}

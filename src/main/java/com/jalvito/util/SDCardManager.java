package com.jalvito.util;

import java.io.File;

import com.talnomex.conference.App;

/**
 * Keeps the image cache (see ImageManager) from growing: files not written for a week go.
 */
public class SDCardManager {

	private static final long MAX_AGE = 7 * 24 * 3600 * 1000L;
	private static SDCardManager instance;

	public static SDCardManager getInstance() {
		if (instance == null) {
			instance = new SDCardManager();
		}
		return instance;
	}

	public static File getImageDir() {
		File dir = new File(SDCardUtil.getContentDir(App.getContext()), "images");
		dir.mkdirs();
		return dir;
	}

	public void removeAllOldFiles() {
		long oldest = System.currentTimeMillis() - MAX_AGE;
		for (File f : getImageDir().listFiles()) {
			if (f.lastModified() < oldest) {
				f.delete();
			}
		}
	}
}

package com.norlavik.network;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Class that makes it easier to reference paths in the shared externalStorageDirectory.
 */
public class StorageUtils {

	/**
	 * Holds the directory from the latest getAppDir call. clearAppDir deletes whatever this points
	 * at, so it follows the last caller's context.
	 */
	private static File appDir;

	/**
	 * Returns the path where the SDK stores it's data on the external storage. If a context is given, it will set it
	 * to /Android/data/com.norlavik.library/your.package.name/ so you can separate applications. If not, it will set
	 * it to /Android/data/com.norlavik.library
	 * 
	 * @param context
	 *            from where it was called, may be null
	 * @return the directory where the SDK stores it's content.
	 */
	public static File getAppDir(Context context) {
		if (context == null) {
			appDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.norlavik.library");
		} else {
			appDir = new File(Environment.getExternalStorageDirectory(), "/Android/data/com.norlavik.library/"
					+ context.getPackageName());
		}
		return appDir;
	}

	/**
	 * Deletes the SDK AppDir last returned by {@link #getAppDir(Context)} from the external storage. Use with caution!
	 */
	public static void clearAppDir() {
		deleteRecursively(appDir);
	}

	/**
	 * Deletes children first because File.delete only removes empty directories. Stops at the
	 * first failure and returns false, leaving the rest in place.
	 */
	private static boolean deleteRecursively(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			if (children == null) {
				return false;
			}
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursively(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir != null && dir.delete();
	}
}

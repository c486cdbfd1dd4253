/*
 * Static helpers for text files in libGDX local storage, each file addressed as dir + "/" +
 * fileName. Reads, listings and deletions catch exceptions, log them at debug level, and return
 * null, an empty list or false. Writes let exceptions propagate to the caller.
 */
package net.renroria.mobile.android.common.util;

import android.util.Log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalTextFileManager {
	private static final String TAG = "LocalTextFileManager";

	public static void writeTextFile(String dir, String fileName, String content, boolean append) {
		FileHandle fileHandle = Gdx.files.local(dir + "/" + fileName);
		// append true adds content to the end of the file, false replaces whatever the file held.
		fileHandle.writeString(content, append);
	}

	public static String readTextFile(String dir, String fileName) {
		String content = null;
		try {
			FileHandle filehandle = Gdx.files.local(dir + "/" + fileName);
			// A missing file yields null without any log entry, the same result as a failed read.
			if (filehandle.exists())
				content = filehandle.readString();
		} catch (Exception e) {
			Log.d(TAG, "Failed to read text file. " + dir + "/" + fileName, e);
		}
		return content;
	}

	public static List<String> getFilesUnder(String dir) {
		return getFilesUnder(dir, null);
	}

	public static List<String> getFilesUnder(String dir, String suffix) {
		List<String> files = null;
		try {
			files = new ArrayList<String>();
			FileHandle list[];
			// A null or empty suffix lists every entry. Otherwise libGDX keeps only names ending
			// with the suffix.
			if (suffix != null && suffix.length() > 0) {
				list = Gdx.files.local(dir).list(suffix);
			} else
				list = Gdx.files.local(dir).list();
			for (FileHandle fileHandle : list) {
				// Only bare names are returned, not paths. Subdirectories are skipped and not
				// searched.
				if (!fileHandle.isDirectory())
					files.add(fileHandle.name());
			}
		} catch (Exception e) {
			Log.d(TAG, "Failed to list files under dir " + dir + ", suffix:" + suffix, e);
			// Any names gathered before the failure are dropped in favour of an immutable empty
			// list.
			files = Collections.emptyList();
		}
		return files;
	}

	public static boolean deleteFile(String dir, String fileName) {
		boolean result = false;
		try {
			result = Gdx.files.local(dir + "/" + fileName).delete();
		} catch (Exception e) {
			Log.d(TAG, "Failed to delete file " + dir + "/" + fileName, e);
		}
		return result;
	}

	public static boolean deleteDirectory(String dir) {
		boolean result = false;
		try {
			result = Gdx.files.local(dir).deleteDirectory();
		} catch (Exception e) {
			Log.d(TAG, "Failed to delete dir " + dir, e);
		}
		return result;
	}
}

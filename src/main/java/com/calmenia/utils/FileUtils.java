package com.calmenia.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Reads and writes the small text files of the shared folder. */
public final class FileUtils {

	/** The file's text without line breaks, or null when it cannot be read. */
	public static String readTextFile(File file, Context context) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
					.replace("\r", "").replace("\n", "");
		} catch (Exception e) {
			Log.e(FileUtils.class.toString(), "read " + file + ": " + e);
			return null;
		}
	}

	public static void writeFile(Context context, File file, String content) {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			Log.e(FileUtils.class.toString(), "write " + file + ": " + e);
		}
	}

	/** The number the file holds, or -1 when it is missing or holds no number. */
	public static long readLongFromFile(Context context, File file) {
		try {
			return Long.parseLong(readTextFile(file, context).trim());
		} catch (Exception e) {
			return -1;
		}
	}
}

package com.calmenia.support;

import android.graphics.Typeface;
import android.util.Log;

import com.calmenia.InAppService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public final class FontLoader {
	public static void ensureFontsDirectory() {
		String path = Config.baseDirectory + "fonts";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}

	}

	/**
	 * Copies the classpath asset "assets/"+fontfilepath into Config.baseDirectory/fonts, because
	 * Typeface.createFromFile needs a file. The copy is overwritten on every call. The fonts
	 * directory must already exist (see ensureFontsDirectory). Returns null on any failure.
	 */
	public final Typeface loadFont(String fontfilepath) {
		try {
			String path;
			InputStream is = InAppService.class
					.getResourceAsStream("assets/" + fontfilepath);
			path = Config.baseDirectory + "fonts" + File.separator + fontfilepath;
			File f = new File(path);
			if (!f.exists())
				f.createNewFile();
			// Both streams are closed, whether the copy ends or throws.
			try (is; OutputStream out = new FileOutputStream(f)) {
				byte buf[] = new byte[1024];
				int len;
				while ((len = is.read(buf)) != -1)
					out.write(buf, 0, len);
				out.flush();
			}

			return Typeface.createFromFile(path);
		} catch (Exception e) {
			Log.e(getClass().toString(),
					Thread.currentThread().getStackTrace()[2].getLineNumber()
							+ " " + e.toString());
		}

		return null;
	}
}

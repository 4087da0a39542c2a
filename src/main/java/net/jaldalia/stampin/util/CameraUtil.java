package net.jaldalia.stampin.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CameraUtil {
	private static final String FOLDER_NAME = "StampGallery";

	/**
	 * A new .jpg file, not yet written, in the public Pictures/StampGallery folder; null when the
	 * folder can't be made.
	 */
	public static File getOutputMediaFile() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER_NAME);
		// mkdirs gives false when the folder already exists, hence the directory check first.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		// Locale.US keeps the digits ASCII; milliseconds make clashes rare, and the loop below
		// adds _1, _2 for any left.
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		File file = new File(dir, name + ".jpg");
		for (int i = 1; file.exists(); i++) {
			file = new File(dir, name + "_" + i + ".jpg");
		}
		return file;
	}

	/**
	 * Hands the file to the media scanner so that the gallery shows it.
	 */
	public static void registerToMediaScanner(Context context, File file) {
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() },
				new String[] { "image/jpeg" }, null);
	}
}

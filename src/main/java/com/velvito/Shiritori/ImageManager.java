/*
 * Downloads a picture over HTTP, decodes it to a Bitmap and writes a re-encoded copy to disk.
 * saveimg does the GET, creates the folder with mkdir_p, compresses with the format that
 * compressFormatOf picks from the URL, and returns the bitmap. Failures along the way are caught
 * and not passed on.
 */
package com.velvito.Shiritori;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageManager {
	private String sourceURLRoot = "";
	public ImageManager(String _sourceURLRoot) {
		super();
		sourceURLRoot = _sourceURLRoot;
	}
	public Bitmap saveimg(final String targetPath, final String targetFilename, final String sourceURL) {
		Bitmap bitmap = null;
		HttpURLConnection http = null;
		try {
			URL url = new URL(sourceURL);
			http = (HttpURLConnection)url.openConnection();
			http.setConnectTimeout(60000);
			http.setRequestMethod("GET");
			http.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; .NET CLR 1.1.4322)");
			http.setRequestProperty("Accept", "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, */*");
			http.setRequestProperty("Proxy-Connection", "Keep-Alive");
			http.connect();
			InputStream in = http.getInputStream();
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			// Any network or decode exception returns at once and writes nothing; the bitmap
			// returned is null unless decoding had already finished.
			return bitmap;
		} finally {
			if (http != null) http.disconnect();
		}
		try {
			// Folder errors are ignored; the file write below then fails on its own and is caught.
			mkdir_p(targetPath);
		} catch (Exception e) {
		}
		FileOutputStream out = null;
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// Quality is 100. A null bitmap (decoding failed without an exception) throws here, is
			// caught, and null is returned without writing a file. targetFilename is opened as
			// given, not joined to targetPath.
			bitmap.compress(compressFormatOf(sourceURL), 100, os);
			os.flush();
			byte[] bytes = os.toByteArray();
			os.close();
			out = new FileOutputStream(targetFilename);
			out.write(bytes, 0, bytes.length);
			out.flush();
		} catch (Exception e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return bitmap;
	}
	public Bitmap.CompressFormat compressFormatOf(String strFilename) {
		// Only the ending counts, case-insensitively: "a.PNG" gives PNG and "a.gif" gives JPEG.
		return (strFilename.toLowerCase().endsWith("png"))	
				? Bitmap.CompressFormat.PNG
				: Bitmap.CompressFormat.JPEG;
	}
	public String imageTypeOf(String strFilename) {
		return (strFilename.toLowerCase().endsWith("png"))	
		? "image/png"
		: "image/jpg";
	}
	/**
	 * Returns true when directories were created and false when the path already is a directory.
	 * Throws if creation fails or a non-directory is already at that path.
	 */
	public static boolean mkdir_p (File dir) throws IOException {
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new IOException("File.mkdirs() failed.");
			}
			return true;
		}
		else if (!dir.isDirectory()) {
			throw new IOException("Cannot create path. "
					+ dir.toString() + " already exists and is not a directory.");
		}
		else {
			return false;
		}
	}
	public static boolean mkdir_p (String dir) throws IOException {
		return mkdir_p(new File(dir));
	}
}

/*
 * Static helpers for zip entries, whole-file reads, recursive deletion and storage sizes.
 * extractFile, readRaw and read consume only the current entry of a ZipInputStream. getBytes
 * inverts the same bytes as NovDecoder, and getBytesNoInvert leaves them as read. The space
 * methods measure the app's chosen storage directory and format byte counts for display.
 */
package air.Novinarnica.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.zip.ZipInputStream;

public class ReadFile {
	public static void extractFile (ZipInputStream zis, File file) throws IOException {
		// Parent folders are created because an entry's directory may be listed later in the
		// archive or not at all.
		file.getParentFile().mkdirs();
		
		BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));

		byte [] buffer = new byte[4048];
		int size;
		// read returns -1 at the end of the current entry, so only that entry is copied.
		while ((size = zis.read(buffer)) != -1)
			outputStream.write(buffer, 0, size);
		
		outputStream.close();
	}
	
	public static byte[] readRaw (ZipInputStream zis) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			byte [] buffer = new byte[4048];
			int size;
			while ((size = zis.read(buffer)) != -1)
				os.write(buffer, 0, size);
			
			os.close();
			return os.toByteArray();
		} catch (Exception e) {
			// Any failure yields an empty array, which read turns into an empty string.
			return new byte[] {  };
		} 
	}
	
	public static String read (ZipInputStream zis) {
		try {
			byte[] bytes = readRaw(zis);
			return new String(bytes, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
	

	private static final int OFFSET = 1174, LIMIT = 1091, MODULUS = 219;
	
	public static byte[] getBytes (File f) throws IOException {
		byte[] bytes = new byte[(int) f.length()];
		InputStream is = null;
		
		try {
			is = new FileInputStream(f);
			if (is.read(bytes) == -1)
			throw new IOException("EOF reached while trying to read the whole file");
		} finally {
			try {
				if (is != null)
				is.close();
			} catch (IOException e) { }
		}
		
		// Inverts the bytes at 1174, 1393, 1612 and so on while below length minus 1091. A file of
		// 2265 bytes or fewer is unchanged, and applying the step twice restores the data.
		for (int i = OFFSET, end = bytes.length - LIMIT; i < end; i += MODULUS)
			bytes[i] = (byte) (255 - bytes[i]);
		
		return bytes;
	}
	
	public static byte[] getBytesNoInvert (File f) throws IOException {
		byte[] bytes = new byte[(int) f.length()];
		InputStream is = null;
		
		try {
			is = new FileInputStream(f);
			if (is.read(bytes) == -1)
			throw new IOException("EOF reached while trying to read the whole file");
		} finally {
			try {
				if (is != null)
				is.close();
			} catch (IOException e) { }
		}
		
		return bytes;
	}
	
	/**
	 * Children go first because File.delete fails on a folder that isn't empty; a missing path
	 * does nothing.
	 */
	public static void delete (File file) {
		if (file.isDirectory()) {
			for (File f: file.listFiles()) {
				delete(f);
			}
		}
		
		file.delete();
	}
	
	public static String getStorageDirectory (Context context) {
		File file;
		
		// External app storage is used only when mounted and when its app folder is available;
		// otherwise the internal files directory is used.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && context.getExternalFilesDir(null) != null) {
			file = context.getExternalFilesDir(null);
		} else {
			file = context.getFilesDir();
		}
		
		return file.getPath();
	}
	
	public static long getUsedSpace (Context context, File file) {
		if (file.isFile()) return file.length();
		
		long size = 0;
		
		// An explicit stack walks subfolders without recursion; only file lengths are summed.
		Stack<File> stack = new Stack<File>();
		stack.push(file);
		
		while (!stack.isEmpty()) {
			for (File child: stack.pop().listFiles()) {
				if (child.isDirectory()) {
					stack.push(child);
				} else {
					size += child.length();
				}
			}
		}
		
		return size;
	}
	
	public static long getFreeSpace (Context context) {
		return new File(ReadFile.getStorageDirectory(context)).getUsableSpace();
	}
	
	public static long getTotalSpace (Context context) {
		return new File(ReadFile.getStorageDirectory(context)).getTotalSpace();
	}
	
	public static long getOccupiedSpace (Context context) {
		return getTotalSpace(context) - getFreeSpace(context);
	}
	
	
	@SuppressLint("DefaultLocale")
	public static String toHumanFriendlySize (long bytes) {
		// Thresholds are decimal while the divisors are binary, so 1,500,000 bytes gives "1.4 MB"
		// and 1,000,000 gives "976 KB". The decimal separator follows the default locale.
		if (bytes > 1000 * 1000 * 1000) {
			return String.format("%.2f GB", bytes * 1.f / 1024 / 1024 / 1024);
		} else if (bytes > 1000 * 1000) {
			return String.format("%.1f MB", bytes * 1.f / 1024 / 1024);
		} else if (bytes > 1000) {
			return String.format("%d KB", Math.round(bytes / 1024));
		} else {
			return bytes + " B";
		}
	}
}

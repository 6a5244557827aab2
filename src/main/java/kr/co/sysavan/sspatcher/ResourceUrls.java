/*
 * Maps file names to paths under one storage root chosen at init. Catalogue and patch files go
 * into a patch folder, and book packages into books/<bookId>. It is a process-wide singleton, and
 * root starts null, so paths built before init come out relative to the working directory. Besides
 * paths, it reports the presence, size and CRC32 of package files, deletes them, and gives the
 * free space under the root.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Where the app keeps its files. Under one root: patch files by name in <root>/patch, and book
 * packages in <root>/books/<bookId>.
 */
public class ResourceUrls {
	private static ResourceUrls instance = null;

	private File root = null;

	public static synchronized ResourceUrls getInstance() {
		if (instance == null)
			instance = new ResourceUrls();
		return instance;
	}

	/** The app's external files folder when there is one, else its internal files folder. */
	public void init(Context context) {
		File external = context.getExternalFilesDir(null);
		// getExternalFilesDir gives null when external storage is unavailable, so the root can
		// differ between runs as the card comes and goes.
		root = external != null ? external : context.getFilesDir();
	}

	public String getLocalPath(String name) {
		// bookId plays no part here: one name means one file, whatever book it belongs to.
		return new File(new File(root, "patch"), name).getPath();
	}

	/** Creates the folders the file at path goes into. */
	public void prepareFile(String path) {
		// Existing folders are left as they are; mkdirs then just returns false.
		File parent = new File(path).getParentFile();
		if (parent != null)
			parent.mkdirs();
	}

	/** The package file; its folder is created. */
	public File getFile(String bookId, String name) {
		// Unlike the other package methods, this one creates the book's folder, so callers can
		// write to the returned file at once.
		File file = new File(getBaseUrl(bookId, name));
		prepareFile(file.getPath());
		return file;
	}

	public boolean hasFile(String bookId, String name) {
		return new File(getBaseUrl(bookId, name)).isFile();
	}

	/** 0 when the file is missing. */
	public long getFileSize(String bookId, String name) {
		return new File(getBaseUrl(bookId, name)).length();
	}

	public boolean deleteFile(String bookId, String name) {
		return new File(getBaseUrl(bookId, name)).delete();
	}

	/** CRC32 of the file as 8 lowercase hex digits, "" when it cannot be read. */
	public String getFileCrc(String bookId, String name) {
		CRC32 crc = new CRC32();
		InputStream in = null;
		try {
			in = new FileInputStream(getBaseUrl(bookId, name));
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) != -1)
				crc.update(buf, 0, n);
		} catch (IOException e) {
			Logger.logException("ResourceUrls", "crc " + name, e);
			return "";
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
		// Zero-padded to eight digits, so a CRC of 0x1a2b becomes "00001a2b"; Locale.US keeps the
		// digits ASCII.
		return String.format(Locale.US, "%08x", crc.getValue());
	}

	/** The path of name in the book's folder; with "" the folder itself. */
	public String getBaseUrl(String bookId, String name) {
		return new File(new File(new File(root, "books"), bookId), name).getPath();
	}

	public boolean isExternalStorageMounted() {
		return StorageUtil.isExternalStorageAvailable();
	}

	/** Usable bytes under the root. */
	public long getFreeSpace() {
		// Uses the root set by init; a root folder that no longer exists reports 0 usable bytes.
		return StorageUtil.getFreeSize(root);
	}
}

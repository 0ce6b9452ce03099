/*
 * Opens named resources, searching in this order. When patching is on, it first checks files under
 * update and then resource in a per-app folder on external storage. Next it checks a language
 * asset folder. Last it reads entries inside numbered pack assets located through resource.map, or
 * plain assets when no map is loaded. It also holds file helpers relative to that folder.
 * initialize must run first, since the other methods use the context and base directory it sets.
 */
package adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

public class AdaResource {

	public static final String ResourceDirectory = "resource";

	public static final String UpdateDirectory = "update";

	protected static Context context;

	private static String directory;

	private static String language;

	private static HashSet<String> fileSet;

	private static boolean usePatch;
	
	private static int[] resMapping;
	
	private static byte[] packBuffer;
	
	/**
	 * The mapping file holds a count, then that many triples {name hash, pack number, byte
	 * offset}, which findMapping needs sorted by hash. If the file cannot be read, resMapping
	 * stays null and resources are opened as plain assets by name.
	 */
	public static void initialize(Context c) {
		context = c;
		Resources resources = context.getResources();
		int resId = resources.getIdentifier("app_name_en", "string", context.getPackageName());
		String appName = context.getString(resId);
		directory = Environment.getExternalStorageDirectory() + "/" + appName + "/";
		new File(directory).mkdirs();
		new File(directory + ResourceDirectory).mkdirs();
		new File(directory + UpdateDirectory).mkdirs();
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(context
					.getAssets().open("resource.map")));
			resMapping = new int[in.readInt() * 3];
			for (int i = 0; i < resMapping.length; i++) {
				resMapping[i] = in.readInt();
			}
			in.close();
			// Shared by every packed read, so a stream returned earlier is overwritten by the next
			// packed read.
			packBuffer = new byte[0x40400];
		} catch (Exception e) {
		}
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Empties dir by deleting it with its contents and creating it again; a path that is a file is
	 * left alone.
	 */
	public static void clearDirectory(String dir) {
		File file = new File(directory + dir);
		if (file.isFile()) {
			return;
		}
		delDirectory(file);
		file.mkdirs();
	}

	/**
	 * Children are deleted first, since a directory must be empty to be removed.
	 */
	private static void delDirectory(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				delDirectory(files[i]);
			}
		}
		file.delete();
	}

	public static String getBaseDirectory() {
		return directory;
	}

	public static long getFreeSpace() {
		StatFs sd = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// The long cast keeps large volumes from overflowing int.
		return ((long) sd.getBlockSize()) * sd.getAvailableBlocks();
	}

	public static String[] getFileList(String dir) {
		return new File(directory + dir).list();
	}

	/**
	 * Names directly inside the lang asset folder are remembered; null, or a folder that cannot be
	 * listed, turns language lookup off.
	 */
	public static void useLanguage(String lang) {
		if (lang != null) {
			try {
				fileSet = new HashSet<String>();
				String[] files = context.getAssets().list(lang);
				for (int i = 0; i < files.length; i++) {
					fileSet.add(files[i]);
				}
			} catch (Exception e) {
				lang = null;
			}
		}
		language = lang;
	}

	public static void usePatch(boolean use) {
		usePatch = use;
	}

	public static InputStream getResourceContent(String name) {
		if (usePatch) {
			String dir = UpdateDirectory + "/" + name;
			if (fileIsExist(dir)) {
				return getFileContent(dir);
			}
			dir = ResourceDirectory + "/" + name;
			if (fileIsExist(dir)) {
				return getFileContent(dir);
			}
		}
		if (language != null) {
			try {
				if (fileSet.contains(name)) {
					return context.getAssets().open(language + "/" + name);
				}
			} catch (Exception e) {
			}
		}
		try {
			if (resMapping == null) {
				return context.getAssets().open(name);
			}
			int index = findMapping(name);
			// The pack number sits at index and the entry's offset at index + 1. An unknown name
			// gives index -1, the array access throws, and null is returned.
			InputStream in = context.getAssets().open(getMappingPath(resMapping[index]));
			in.skip(resMapping[index + 1]);
			boolean pak;
			// WAV entries with under 0x40000 bytes available, and shader sources, are read into
			// memory; other entries stream straight from the asset.
			pak = name.endsWith(".wav") && in.available() < 0x40000;
			pak |= name.endsWith(".fs") || name.endsWith(".vs");
			if (pak) {
				// Reads a 4-byte big-endian length, then the whole entry, and closes the asset.
				int length = readInt(in);
				new DataInputStream(in).readFully(packBuffer, 0, length);
				in.close();
				return new ByteArrayInputStream(packBuffer, 0, length);
			}
			return in;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Without a mapping, the asset is opened and closed to test it; with one, only the name's hash
	 * is checked.
	 */
	public static boolean resourceIsExist(String name) {
		if (usePatch) {
			if (fileIsExist(ResourceDirectory + "/" + name)
				|| fileIsExist(UpdateDirectory + "/" + name)) {
				return true;
			}
		}
		try {
			if (resMapping == null) {
				context.getAssets().open(name).close();
				return true;
			}
			return findMapping(name) >= 0;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Big-endian: bytes 00 00 01 02 give 258. A -1 from any read means the stream ended.
	 */
	private static int readInt(InputStream in) throws IOException {
		int a = in.read();
		int b = in.read();
		int c = in.read();
		int d = in.read();
		if ((a | b | c | d) < 0) {
			throw new EOFException();
		}
		return (a << 24) + (b << 16) + (c << 8) + (d << 0);
	}
	
	/**
	 * Zero-pads to four digits: 7 gives "0007.pak" and 42 gives "0042.pak".
	 */
	private static String getMappingPath(int pakNumber) {
		if (pakNumber < 10) {
			return ("000" + pakNumber) + ".pak";
		} else if (pakNumber < 100) {
			return ("00" + pakNumber) + ".pak";
		} else if (pakNumber < 1000) {
			return ("0" + pakNumber) + ".pak";
		}
		return pakNumber + ".pak";
	}
	
	/**
	 * Binary search over the triples by String.hashCode, returning the index just after the
	 * matching hash; names with equal hashes resolve to the same entry.
	 */
	private static int findMapping(String name) {
		int hash = name.hashCode();
		int low = 0;
		int high = resMapping.length / 3;
		while (high >= low) {
			int mid = low + ((high - low) >> 1);
			int midHash = resMapping[mid * 3];
			if (hash == midHash) {
				return mid * 3 + 1;
			} else if (hash > midHash) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		return -1;
	}

	/**
	 * Paths are relative to the base directory; errors are printed and dropped.
	 */
	public static void setFileContent(String file, byte[] data, boolean append) {
		try (OutputStream out = new FileOutputStream(directory + file, append)) {
			out.write(data);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Returns null if the file cannot be opened.
	 */
	public static InputStream getFileContent(String file) {
		try {
			return new FileInputStream(directory + file);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return null;
	}

	public static void deleteFile(String file) {
		new File(directory + file).delete();
	}

	public static boolean fileIsExist(String file) {
		return new File(directory + file).exists();
	}

}

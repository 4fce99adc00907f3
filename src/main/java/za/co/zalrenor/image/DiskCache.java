package za.co.zalrenor.image;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Keeps downloaded images as files named from the hash of their URL.
 */
public class DiskCache {

	private File cacheDir;

	/**
	 * Uses a folder on external storage when it is mounted, otherwise the app's own cache dir.
	 */
	public DiskCache(Context context){
		// Find the dir to save cached images
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			cacheDir = new File(Environment.getExternalStorageDirectory(), ".AppetiteImageN");
		else
			cacheDir = context.getCacheDir();
		if (!cacheDir.exists()) {
			// so that the system's media scanner doesn't index the folder.
			File nomediaFile = new File(cacheDir.getAbsolutePath()+"/.nomedia");
			cacheDir.mkdirs();
			try {
				nomediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * URLs with equal hashCode values map to the same file. A negative hash gives a name starting
	 * with "-".
	 */
	public File getCacheFile(String url){
		String filename = String.valueOf(url.hashCode());
		return new File(cacheDir, filename);
	}

}

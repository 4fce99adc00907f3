/*
 * Loads remote images into ImageView widgets through a memory cache, a disk cache and a download.
 * displayImage answers from MemoryCache on the calling thread, or shows the placeholder and queues
 * an ImageLoadTask on a five-thread pool. The task runs loadBitmap, which tries the DiskCache file
 * before downloading into that same file, stores the result in memory and posts a BitmapDisplayer
 * to the UI thread. The imageViews map, written by displayImage and read by isImageViewReused,
 * lets work for a view that has since been given another URL drop its result.
 */
package za.co.zalrenor.image;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.widget.ImageView;

import com.appetite.conclude.co.za.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import za.co.zalrenor.main.App;

public class ImageLoader {

	MemoryCache memoryCache = new MemoryCache();
	DiskCache diskCache;
	ExecutorService executor;
	/**
	 * Latest URL asked for each view; weak keys let an entry disappear once its view is collected,
	 * and the synchronized wrapper lets pool threads read it.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Overwritten by every displayImage call, so a failed load shows the placeholder passed most
	 * recently, not necessarily the one given with that view.
	 */
	int placeholderRes = R.mipmap.ic_launcher;

	public ImageLoader(Context context) {
		diskCache = new DiskCache(context);
		executor = Executors.newFixedThreadPool(5);
	}

	// display the image from uri with the given placeholder.
	// Will load it from cache or download it asynchronized with
	// placeholder and display as necessary.
	public void displayImage(String uri, int placeholder, ImageView imageView){		
		placeholderRes = placeholder;
		// Recorded before the lookup so that tasks still running for this view's previous URL see
		// the change and skip displaying.
		imageViews.put(imageView, uri);
		Bitmap bitmap = memoryCache.getBitmap(uri);
		if (bitmap == null)  {
			// Not in the memory cache
			queueImage(uri, imageView);
			imageView.setImageResource(placeholder);
		}
		else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private void queueImage(String url, ImageView imageView){
		// Store image and url in ImageTag
		ImageTag tag =new ImageTag(url, imageView);
		// pass the ImageTag as a task to executor (queue)
		executor.submit(new ImageLoadTask(tag));
	}

	private Bitmap loadBitmap(String url) {
		//Find in disk cache
		File cacheFile = diskCache.getCacheFile(url);
		Bitmap bitmap = decodeFile(cacheFile);
		if(bitmap!=null)
			return bitmap;

		//Download from web
		try {
			URL imageUrl = new URL(url);
			HttpURLConnection conn= (HttpURLConnection)imageUrl.openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.setInstanceFollowRedirects(true);
			InputStream is=conn.getInputStream();
			try {
				// The download is written to the cache file and then decoded from disk, so
				// downloaded and cached images get the same downsampling.
				OutputStream os = new FileOutputStream(cacheFile);
				try {
					copyStream(is, os);
				} finally {
					os.close();
				}
			} finally {
				is.close();
				conn.disconnect();
			}
			return decodeFile(cacheFile);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including the RuntimeException from copyStream, removes the partly
			// written file so it is not later read as a cache hit.
			cacheFile.delete();
			return null;
		}
	}

	private void copyStream(InputStream is, OutputStream os){
		try {
			final int buffer_size=1024;
			byte[] bytes = new byte[buffer_size];
			while(true){
				int count=is.read(bytes, 0, buffer_size);
				if(count==-1){					
					break;
				}
				os.write(bytes, 0, count);
			}
		}
		catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}

	private Bitmap decodeFile(File f){
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			FileInputStream boundsStream = new FileInputStream(f);
			try {
				BitmapFactory.decodeStream(boundsStream,null,options);
			} finally {
				boundsStream.close();
			}

			int width_tmp=options.outWidth;
			int height_tmp = options.outHeight;
			final int REQUIRED_SIZE = 70;
			int scale = 1;
			// Halves while both halved sides stay at least 70, keeping scale a power of two; e.g.
			// 500x300 gives 250x150 (scale 2), then 125x75 (scale 4), then stops because 62 is
			// under 70.
			while(true){
				if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
					break;
				width_tmp/=2;
				height_tmp/=2;
				scale*=2;
			}

			BitmapFactory.Options options2 = new BitmapFactory.Options();
			options2.inSampleSize=scale;
			FileInputStream stream = new FileInputStream(f);
			try {
				return BitmapFactory.decodeStream(stream, null, options2);
			} finally {
				stream.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {}
		return null;
	}

	//Shows the loaded bitmap, or the placeholder, on the UI thread
	class BitmapDisplayer implements Runnable{
		Bitmap bitmap;
		ImageTag photoToLoad;

		public BitmapDisplayer(Bitmap b, ImageTag p){
			bitmap=b;
			photoToLoad=p;
		}

		public void run(){

			if(isImageViewReused(photoToLoad))
				return;
			if(bitmap!=null)
				photoToLoad.view.setImageBitmap(bitmap);
			else
				photoToLoad.view.setImageResource(placeholderRes);
		}
	}

	class ImageLoadTask implements Runnable {

		ImageTag photo;

		ImageLoadTask(ImageTag photo){
			this.photo = photo;
		}
		@Override
		public void run() {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
				// Without this permission on Android M and above the task returns before loading,
				// so the view keeps its placeholder.
				if(android.support.v4.content.ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
					return;
				}
			}
			if(isImageViewReused(photo))
				return;
			Bitmap bmp = loadBitmap(photo.url);
			// Stored before the reuse check, so the result is kept for later requests for this URL
			// even if this view has moved on.
			memoryCache.putBitmap(photo.url, bmp);
			if(isImageViewReused(photo))
				return;
			BitmapDisplayer bd = new BitmapDisplayer(bmp, photo);
			// The view's context must be an Activity, because posting to the UI thread goes
			// through it.
			Activity a = (Activity) photo.view.getContext();
			a.runOnUiThread(bd);	
		}

	}

	//check if the ImageView has been reused or not, when loading images to a listView
	boolean isImageViewReused(ImageTag photoToLoad){
		// True when the view has no entry or now maps to a different URL, meaning a newer
		// displayImage call owns it.
		String tag = imageViews.get(photoToLoad.view);
		if(tag == null || !tag.equals(photoToLoad.url))
			return true;
		return false;
	}

	/** Classes **/

	private class ImageTag{
		public String url;
		public ImageView view;

		public ImageTag(String u, ImageView i){
			url = u; 
			view = i;
		}
	}
}

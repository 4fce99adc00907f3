/*
 * Maps keys to soft references to bitmaps in a synchronized map, so the garbage collector may
 * clear a bitmap under memory pressure; getBitmap then returns null as for a missing key.
 */
package za.co.zalrenor.image;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MemoryCache {
	
	private Map<String, SoftReference<Bitmap>> cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	public Bitmap getBitmap(String key){
		if(!cache.containsKey(key))
			return null;
		else return cache.get(key).get();
	}
	
	public void putBitmap(String key, Bitmap bitmap){
		cache.put(key, new SoftReference<Bitmap>(bitmap));
	}
	
}

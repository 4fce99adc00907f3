/*
 * Loads a restaurant's progress image from an app-private file into a downscaled Bitmap and stores
 * it on the restaurant. A first decode reads only the image bounds; BitmapUtil then picks a sample
 * size against the logo_size dimension, and a second decode reads the pixels. A missing path or
 * file is only logged, and the restaurant is left unchanged.
 */
package za.co.zalrenor.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.appetite.conclude.co.za.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import za.co.zalrenor.main.Logger;
import za.co.zalrenor.model.Restaurant;
import za.co.zalrenor.util.BitmapUtil;

public class LoadProgressImageTask extends BackgroundTask
{
	private Restaurant restaurant = null;
	
	public LoadProgressImageTask(Restaurant restaurant)
	{
		this.restaurant = restaurant;
	}

	@Override
	protected void doInBackground()
	{
		try
		{
			String fileName = restaurant.getProgressImagePath();
			if (fileName != null)
			{
				Logger.logDebugWithTag("LoadProgressImageTask", "execute", " loading bitmap into memory: " + fileName);
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// With inJustDecodeBounds set, the decode fills only outWidth and outHeight and
				// allocates no pixels, so large files are measured cheaply.
				options.inJustDecodeBounds = true;
				final FileInputStream boundsStream = app.openFileInput(fileName);
				try
				{
					BitmapFactory.decodeStream(boundsStream, null, options);
				}
				finally
				{
					closeQuietly(boundsStream);
				}

				final int inSampleSize = BitmapUtil.calculateInSampleSize(options, app.getResources().getDimensionPixelSize(R.dimen.logo_size));

				final BitmapFactory.Options options1 = new BitmapFactory.Options();
				options1.inSampleSize = inSampleSize;
				// The first stream has already been read and closed, so the file is opened again
				// for the real decode.
				final FileInputStream imageStream = app.openFileInput(fileName);
				final Bitmap bitmap;
				try
				{
					// decodeStream returns null when the data cannot be decoded, and that null is
					// stored as it is.
					bitmap = BitmapFactory.decodeStream(imageStream, null, options1);
				}
				finally
				{
					closeQuietly(imageStream);
				}
				restaurant.setProgressImage(bitmap);					
			}
			else
			{
				Logger.logWarningWithTag("LoadProgressImageTask", "execute", "Filename is null for idRestaurant: " + restaurant.getIdRestaurant());
			}
		}
		catch (FileNotFoundException e)
		{
			// failing to load a logo is only logged
			Logger.logWarningWithTag("LoadProgressImageTask", "execute", "File not found: " + restaurant.getProgressImagePath());
		}
	}

	/**
	 * A failure to close is logged rather than thrown, so it cannot hide an exception raised
	 * inside the try block.
	 */
	private static void closeQuietly(FileInputStream stream)
	{
		try
		{
			stream.close();
		}
		catch (IOException e)
		{
			Logger.logWarningWithTag("LoadProgressImageTask", "closeQuietly", "Could not close stream: " + e.getMessage());
		}
	}

}

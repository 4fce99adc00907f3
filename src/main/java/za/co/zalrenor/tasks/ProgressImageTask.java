package za.co.zalrenor.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import za.co.zalrenor.model.Restaurant;

public class ProgressImageTask extends BackgroundTask {
	
	private Restaurant restaurant = null;
	
	public ProgressImageTask(Restaurant restaurant){
		this.restaurant =restaurant;
	}

	@Override
	protected void doInBackground() {
			// Does nothing while there is no network connection.
			if(app.isNetworkConnected()){
				// Here we build the image path to save the image
				String imageName = buildImageFileName(restaurant);
				try {
					URL url = new URL(restaurant.getProgressImageUrl());
					HttpURLConnection conn= (HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.setInstanceFollowRedirects(true);
					Bitmap bitmap    = BitmapFactory.decodeStream(conn.getInputStream());
					// The path is set and persisted before the file is written, so a failed save
					// leaves the record naming a file that may not exist.
					restaurant.setProgressImagePath(imageName);
					restaurant.persist();
					saveImage(bitmap, imageName);
					Restaurant curRestaurant = app.model.selectedRestaurant;
					// The kiosk controller is updated only when this restaurant is the one
					// currently selected, matched by id.
					if(curRestaurant != null && restaurant.getIdRestaurant()==curRestaurant.getIdRestaurant()){
						app.kioskController.downloadMenuImage(restaurant);
					}
				} catch (Exception e) {
				    e.printStackTrace();
				}
			}
	}
	
	private void saveImage(Bitmap bitmap, String imageName){
		FileOutputStream out = null;
		try {
			// Written to the app's private files dir. PNG is lossless, so the quality argument is
			// ignored.
			out = app.openFileOutput(imageName, Context.MODE_PRIVATE);
		    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}catch (Exception e) {
		    e.printStackTrace();
		} finally {
			if(out != null){
			       try{
			           out.close();
			       }catch(IOException e){
			           e.printStackTrace();
			       }
			}
		}
	}
	
	/**
	 * The name is the text after the last "/". ".../img/logo.png" gives "logo.png"; a URL without
	 * a slash is used whole, and any query string stays in the name.
	 */
	private String buildImageFileName(Restaurant restaurant){
		String url = restaurant.getProgressImageUrl();
		return url.substring(url.lastIndexOf("/")+1, url.length());
	}

}

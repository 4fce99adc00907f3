/*
 * Downloads a restaurant's progress image, saves it as a PNG in the app's private files, then
 * records and persists the file name on the restaurant. If that restaurant is still the selected
 * one, it asks the task scheduler to load the image. A failed download or decode returns without
 * touching the restaurant.
 */
package za.co.zalrenor.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
				HttpURLConnection conn = null;
				InputStream in = null;
				try {
					URL url = new URL(restaurant.getProgressImageUrl());
					conn= (HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.setInstanceFollowRedirects(true);
					in = conn.getInputStream();
					Bitmap bitmap    = BitmapFactory.decodeStream(in);
					if(bitmap == null) return;
					// The path is set and persisted only after the file has been written.
					saveImage(bitmap, imageName);
					if(!app.getFileStreamPath(imageName).exists()) return;
					restaurant.setProgressImagePath(imageName);
					restaurant.persistProgressImagePath();
					Restaurant curRestaurant = app.model.selectedRestaurant;
					// Compared with the selection at finish time, since the user may have switched
					// restaurant during the download.
					if(curRestaurant != null && restaurant.getIdRestaurant()==curRestaurant.getIdRestaurant()){
						app.taskScheduler.loadProgressImage(restaurant);
					}
				} catch (Exception e) {
				    e.printStackTrace();
				} finally {
					if(in != null){
						try{
							in.close();
						}catch(IOException e){
							e.printStackTrace();
						}
					}
					if(conn != null){
						conn.disconnect();
					}
				}
			}
	}
	
	private void saveImage(Bitmap bitmap, String imageName){
		FileOutputStream out = null;
		try {
			out = app.openFileOutput(imageName, Context.MODE_PRIVATE);
		    if(!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)){
		        // On a failed compress or any exception the file is deleted, so the existence
		        // check in doInBackground keeps the path from being recorded.
		        app.deleteFile(imageName);
		    }
		}catch (Exception e) {
		    e.printStackTrace();
		    app.deleteFile(imageName);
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
	
	private String buildImageFileName(Restaurant restaurant){
		String url = restaurant.getProgressImageUrl();
		// Last path segment of the URL, e.g. images/menu/step.png gives step.png; a URL without a
		// slash is used whole, because lastIndexOf gives -1.
		return url.substring(url.lastIndexOf("/")+1, url.length());
	}

}

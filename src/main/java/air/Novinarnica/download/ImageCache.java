/*
 * Loads a bitmap into an ImageView on an AsyncTask. Decoded local files are kept in a static map
 * keyed by path, while remote URLs are fetched every time. It also sizes an image to fit a box.
 */
package air.Novinarnica.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class ImageCache {
	private static final HashMap<String,Bitmap> mBitmapCache = new HashMap<String,Bitmap>();
	
	public static void loadImage (final ImageView imageView, final String path, final boolean remote) {
		// The tag records the latest requested path, so a view reused before an earlier load
		// finishes shows only the newest image.
		imageView.setTag(path);
		
		new AsyncTask<Void,Void,Bitmap>() {
			protected Bitmap doInBackground(Void... p1) {
				Bitmap bitmap = null;
				// Remote images are never cached, and any network or decode failure leaves null,
				// which onPostExecute skips.
				if (remote) {
					try {
		 		       HttpURLConnection urlConnection = (HttpURLConnection) new URL(path).openConnection();
	 		           InputStream iconStream = urlConnection.getInputStream();
	 		           bitmap = BitmapFactory.decodeStream(iconStream);
					
		 		       if (bitmap != null) return bitmap;
						else System.out.println("The Bitmap is NULL");
					} catch(Exception ex) { }
	 		       
				} else {
					bitmap = mBitmapCache.get(path);
		 		       if (bitmap != null) return bitmap;
		            
		 		       BitmapFactory.Options opts = new BitmapFactory.Options();
		 		       opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		 		       bitmap = BitmapFactory.decodeFile(path, opts);
		 		       
		 		       mBitmapCache.put(path, bitmap);
				}
	 		    
	            return bitmap;	
			}
			
			@Override
			protected void onPostExecute (Bitmap bitmap) {
				if (bitmap != null && imageView != null && path.equals(imageView.getTag()))
					imageView.setImageBitmap(bitmap);
			}
		}.execute();
	}
	
	/**
	 * Decodes only the header, scales height to the given width and, if that exceeds the box,
	 * shrinks the width instead: a 400x200 image in a 300x100 box gives h = 150, then {200, 100}.
	 */
	public static int[] getImageDimension (String image, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFile(image, options);
		int h = options.outHeight * width / options.outWidth;
		
		if (h > height) return new int[] { width * height / h, height };
		else return new int[] { width, h };
	}
}

/*
 * Extends ImageView to show a picture fetched from a URL, either as the image or as the
 * background. Both public setters go through downloadImage. A URL already in the shared static
 * cache is applied at once on the calling thread. Otherwise a low-priority worker thread downloads
 * and decodes the picture, stores it and posts the view update to the given Activity's UI thread.
 * In background mode the fetched bitmap becomes the background, and an optional second bitmap is
 * set as the foreground image.
 */
package se.dradavio.sodatools.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebImageView extends ImageView {

	private static Thread thread;
	/**
	 * Static and unbounded: entries are never removed. A failed decode stores nothing, so the URL
	 * is fetched again next time.
	 */
	static Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>());
	
	public WebImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WebImageView(Context context) {
		super(context);
	}
	public void setBackgroundFromUrl(Activity activity, String url, Bitmap onCompleteImage) throws IOException, MalformedURLException {
		downloadImage(activity, url, true, onCompleteImage);
	}
	
	public void setImageFromUrl(Activity activity, String url) throws IOException, MalformedURLException {
		downloadImage(activity, url, false, null);
	}
	
	private void downloadImage(final Activity activity, final String url, final boolean background, final Bitmap completeBitmap) throws IOException, MalformedURLException {
		
		if(cache.containsKey(url)) {
			Bitmap bitmap = cache.get(url);
			if(background) {
				setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
				if(completeBitmap != null)
					setImageBitmap(completeBitmap);
			} else {
				setImageBitmap(bitmap);
			}
		} else {
			
			// A malformed URL throws here, on the caller's thread, before any thread starts; IO
			// failures during the download are caught and logged on the worker instead.
			final URL theUrl = new URL(url);
			thread = new Thread(new Runnable() {
				Bitmap bitmap;
				@Override
				public void run() {
					Log.i(WebImageView.class.getSimpleName(), "dowloading image: "+url);
					try {
						// Blocking network read on the worker thread. decodeStream returns null
						// for data it cannot decode.
						InputStream stream = theUrl.openStream();

						try {
							bitmap = BitmapFactory.decodeStream(stream);
						} finally {
							stream.close();
						}

						if (bitmap != null)
							cache.put(url, bitmap);
						// View changes must run on the UI thread, so the update is posted through
						// the Activity and reads the bitmap field the worker has just assigned.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.i(WebImageView.class.getSimpleName(), "dowload complete: "+url);
								if(background) {
									setBackgroundDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
									if(completeBitmap != null)
										setImageBitmap(completeBitmap);
								} else {
									setImageBitmap(bitmap);
								}
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			thread.setPriority(Thread.MIN_PRIORITY);    
			thread.start();	
		}
	}
}

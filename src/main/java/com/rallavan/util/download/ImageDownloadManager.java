/*
 * Process-wide singleton that holds one RemoteImageLoader and passes image loading and fast-cache
 * clearing straight to it. getInstance builds the instance on its first call from the application
 * context, so later calls ignore their context argument. finalize releases the loader.
 */
package com.rallavan.util.download;

import android.content.Context;

import com.rallavan.util.http.images.RemoteImageLoader;
import com.rallavan.util.http.images.RemoteImageLoaderHandler;
import com.rallavan.util.view.RemoteImageView;
import com.rallavan.util.view.RemoteImageViewListener;

public class ImageDownloadManager {

	private static ImageDownloadManager instance;
	private final RemoteImageLoader imageLoader;

	private ImageDownloadManager(Context context) {
		this.imageLoader = new RemoteImageLoader(context);
	}
	
	public static synchronized ImageDownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new ImageDownloadManager(context.getApplicationContext());
		}
		return instance;
	}
	
	public boolean loadImage(String url, RemoteImageView imageView, RemoteImageLoaderHandler handler, RemoteImageViewListener listener, boolean useFastCache, boolean display) {
		// Returns whatever the loader returns, with all six arguments passed through unchanged.
		return imageLoader.loadImage(url, imageView, handler, listener, useFastCache, display);
	}
	
	public void clearFastImageCache(String imageLocation) {
		imageLoader.clearFastImageCache(imageLocation);
	}
	
	@Override
	protected void finalize() throws Throwable {
	    imageLoader.release();
	    super.finalize();
	}

}

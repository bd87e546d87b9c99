/*
 * Callbacks reporting a remote image's bitmap and whether it was shown, or failure.
 */
package com.rallavan.util.view;

import android.graphics.Bitmap;

/**
 * 远程图片加载监听器
 * 
 */
public interface RemoteImageViewListener {

	void onImageLoaded(Bitmap bitmap, boolean bitmapSet);

	void onImageLoadingError();

}

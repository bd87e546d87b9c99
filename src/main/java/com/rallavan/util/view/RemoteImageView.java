/*
 * Shows an image fetched from a URL, with an indeterminate spinner shown in this view's place
 * while it loads. loadImageFromUrl passes the URL to ImageDownloadManager together with a new
 * DefaultImageLoaderHandler. That handler later sets the image, hides the spinner and tells the
 * optional listener. Each new load discards the previous handler so its late results are dropped,
 * and imageUrl and the view tag hold the current URL. The spinner container is built in initialize
 * and inserted into the parent right after this view on first measure or first show, so a
 * ViewGroup parent must exist by then.
 */
package com.rallavan.util.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.rallavan.util.cache.MemoryAndDiskLruCache;
import com.rallavan.util.cache.UriKey;
import com.rallavan.util.download.ImageDownloadManager;
import com.rallavan.util.http.IgnitedHttp;
import com.rallavan.util.http.cache.CachedResponseData;
import com.rallavan.util.http.images.RemoteImageLoaderHandler;

/**
 * 远程加载图片的ImageView
 * 
 */
public class RemoteImageView extends AppCompatImageView {

	/**
	 * Spinner holder, added to the parent as the next sibling; it stays null in edit mode and when
	 * the one-argument constructor is used.
	 */
	private ViewGroup progressViewContainer;
	/**
	 * Handler of the latest load; replaced for each new URL so callbacks from an older load can be
	 * cut off.
	 */
	private DefaultImageLoaderHandler imageLoaderHandler;
	private Runnable mCallback;
	private String imageUrl;
	private Drawable errorDrawable;

	public RemoteImageView(Context context) {
		super(context);
	}

	public RemoteImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initialize(context);
	}

	public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}
	
	public void setErrorDrawable(Drawable errorDrawable) {
		this.errorDrawable = errorDrawable;
	}

	/**
	 * Sizes the spinner to its drawable's intrinsic size, centred in the container, and starts the
	 * container hidden until showProgressView(true).
	 */
	private void initialize(Context context) {
		// 在 edit mode中跳过虚拟模拟ProgressBar
		if (isInEditMode()) {
			return;
		}

		progressViewContainer = new FrameLayout(getContext());

		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);

		// 把progressBar放入progressViewContainer
		FrameLayout.LayoutParams progressBarLayoutParams = new FrameLayout.LayoutParams(
				progressBar.getIndeterminateDrawable().getIntrinsicWidth(),
				progressBar.getIndeterminateDrawable().getIntrinsicHeight(),
				Gravity.CENTER);
		progressBar.setLayoutParams(progressBarLayoutParams);
		progressViewContainer.addView(progressBar);
		progressViewContainer.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 跳过 edit mode下添加ProgressBar
		if (!isInEditMode() && progressViewContainer != null
				&& progressViewContainer.getParent() == null) {
			// Insert the container right after this view, sharing its layout params, so it draws
			// over the same slot; the null-parent check makes this happen only once.
			progressViewContainer.setLayoutParams(getLayoutParams());
			ViewGroup parent = (ViewGroup) getParent();
			int thisViewIndex = parent.indexOfChild(this);
			parent.addView(progressViewContainer, thisViewIndex + 1);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (progressViewContainer != null) {
			progressViewContainer.setLayoutParams(getLayoutParams());
			// Keeps the spinner container on exactly this view's bounds after each layout pass.
			progressViewContainer.layout(left, top, right, bottom);
		}
	}

	/**
	 * Cuts off the current load: its result is ignored, and a later call with the same URL loads
	 * it again.
	 */
	public void removeImageViewListener() {
		setCallback(null);
		if (imageLoaderHandler != null) {
			imageLoaderHandler.removeListener();
		}
	}

	public void setCallback(Runnable cb) {
		// Unposts the old runnable from this view's queue before replacing it, so it cannot run
		// after being swapped out.
		if (mCallback != null) {
			removeCallbacks(mCallback);
		}
		mCallback = cb;
	}

	public void loadImageFromUrl(String url, boolean resetPreviousImage,
			boolean enableMemoryAndDiskCaching) {
		loadImageFromUrl(url, resetPreviousImage, enableMemoryAndDiskCaching,
				true, null);
	}

	public void loadImageFromUrl(String url, boolean resetPreviousImage,
			boolean enableMemoryAndDiskCaching,
			RemoteImageViewListener listener) {
		loadImageFromUrl(url, resetPreviousImage, enableMemoryAndDiskCaching,
				true, listener);
	}

	/**
	 * 清理缓存
	 */
	public void clearCache(IgnitedHttp http) {
		// Without a current URL nothing is cleared; otherwise the entry goes from both the
		// download manager's fast cache and the HTTP response cache, keyed by UriKey of the URL.
		if (imageUrl != null) {
			ImageDownloadManager.getInstance(getContext())
					.clearFastImageCache(imageUrl);
			MemoryAndDiskLruCache<UriKey, CachedResponseData> cache = http
					.getResponseCache();
			if (cache != null) {
				cache.remove(new UriKey(imageUrl));
			}
		}
	}

	public void loadImageFromUrl(String url, boolean resetPreviousImage,
			boolean enableMemoryAndDiskCaching, boolean display,
			RemoteImageViewListener listener) {
		// Requesting the URL already shown or loading does nothing, so repeated binds of the same
		// URL neither restart the download nor reset the image; once removeImageViewListener has
		// discarded that load, the URL is loaded again.
		if (this.imageUrl != null && this.imageUrl.equals(url) && !imageLoaderHandler.discard) {
			return;
		}

		// Detach the old handler and drop its queued messages before switching URL, so a late
		// result for the old URL cannot overwrite the new image.
		if (imageLoaderHandler != null) {
			imageLoaderHandler.removeListener();
			imageLoaderHandler.removeCallbacksAndMessages(null);
		}

		if (this.imageUrl != null) {
			showProgressView(false);
		}

		this.imageUrl = url;
		// The tag mirrors the URL, so a null URL clears it and then returns here after the old
		// load was cancelled.
		setTag(this.imageUrl);

		if (this.imageUrl == null) {
			return;
		}

		if (resetPreviousImage) {
			// 重置图片
			setImageBitmap(null);
		}

		// For example, binding "a" then "b": the handler for "a" was discarded above, and this one
		// serves only "b".
		imageLoaderHandler = new DefaultImageLoaderHandler(this, this.imageUrl,
				errorDrawable, listener);
		ImageDownloadManager.getInstance(getContext()).loadImage(this.imageUrl,
				this, imageLoaderHandler, listener,
				enableMemoryAndDiskCaching, display);
	}

	public void showProgressView(boolean show) {
		if (this.progressViewContainer == null) {
			return;
		}

		// Showing can come before the first measure, so the container may need inserting here as
		// well.
		if (show && progressViewContainer.getParent() == null) {
			progressViewContainer.setLayoutParams(getLayoutParams());
			ViewGroup parent = (ViewGroup) getParent();
			int thisViewIndex = parent.indexOfChild(this);
			parent.addView(progressViewContainer, thisViewIndex + 1);
		}

		// The two views swap visibility; INVISIBLE keeps the image's space reserved while the
		// spinner shows.
		if (show) {
			progressViewContainer.setVisibility(View.VISIBLE);
			setVisibility(View.INVISIBLE);
		} else {
			progressViewContainer.setVisibility(View.INVISIBLE);
			setVisibility(View.VISIBLE);
		}
	}

	public String getImageUrl() {
		return imageUrl;
	}

	private static class DefaultImageLoaderHandler extends
			RemoteImageLoaderHandler {

		private final RemoteImageView imageView;

		private boolean discard;
		private RemoteImageViewListener listener;

		public DefaultImageLoaderHandler(RemoteImageView imageView, String url,
				Drawable errorDrawable, RemoteImageViewListener listener) {
			super(imageView, url, errorDrawable);
			this.listener = listener;
			this.imageView = imageView;
		}

		/**
		 * Marks this handler dead; the flag also lets loadImageFromUrl accept the same URL again.
		 */
		public void removeListener() {
			this.listener = null;
			this.discard = true;
		}

		@Override
		protected boolean handleImageLoaded(final Bitmap bitmap, Message msg) {
			// A discarded handler reports false and touches neither the view nor any listener.
			if (discard) {
				return false;
			}
			Bitmap bitmapCopy = null;
			// The listener gets its own mutable copy, made before the superclass handles the
			// original; no copy is made without a listener.
			if (bitmap != null && listener != null) {
				bitmapCopy = bitmap.copy(bitmap.getConfig(), true);
			}
			boolean success = super.handleImageLoaded(bitmap, msg);
			// The spinner is hidden only when the superclass reports the bitmap was set.
			if (success) {
				imageView.showProgressView(false);
			}
			if (listener != null) {
				// A null bitmap means the load failed and goes to onImageLoadingError instead.
				if (bitmap == null) {
					listener.onImageLoadingError();
				} else {
					listener.onImageLoaded(bitmapCopy, success);
				}
			}
			return success;
		}
	}

}

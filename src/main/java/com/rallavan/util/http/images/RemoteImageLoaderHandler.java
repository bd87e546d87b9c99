package com.rallavan.util.http.images;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.rallavan.util.Constants;

/**
 * Receives a downloaded bitmap on the main thread and shows it in the image view, provided the
 * view's tag still names this handler's URL; a failed download (null bitmap) shows the error
 * drawable, by default Constants.DOWNLOAD_DEFAULT_ERROR_DRAWABLE_RES_ID.
 */
public class RemoteImageLoaderHandler extends Handler {

    public static final int HANDLER_MESSAGE_ID = 0;

    private final ImageView imageView;
    private final String imageUrl;
    private final Drawable errorDrawable;

    public RemoteImageLoaderHandler(ImageView imageView, String imageUrl, Drawable errorDrawable) {
        super(Looper.getMainLooper());
        this.imageView = imageView;
        this.imageUrl = imageUrl;
        this.errorDrawable = errorDrawable != null ? errorDrawable
                : ContextCompat.getDrawable(imageView.getContext(), Constants.DOWNLOAD_DEFAULT_ERROR_DRAWABLE_RES_ID);
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == HANDLER_MESSAGE_ID) {
            handleImageLoaded((Bitmap) msg.obj, msg);
        }
    }

    /**
     * Shows the bitmap, or the error drawable when it is null. Returns false when the view has
     * moved on to another URL and nothing was shown.
     */
    protected boolean handleImageLoaded(Bitmap bitmap, Message msg) {
        Object tag = imageView.getTag();
        if (!imageUrl.equals(tag)) {
            return false;
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageDrawable(errorDrawable);
        }
        return true;
    }
}

/*
 * Drives the download-related parts of a library book card from the status column. These are the
 * cloud badge, the progress frame, whether the card is enabled, the cover dimming, the read marker
 * and the progress bar. The passed view is a container whose children are found by id. There is no
 * type check, so the layout must contain every id looked up. The Status is also stored in the read
 * marker's tag, where BookStatusImageInverseVisibilityBinder reads it to decide that view's
 * visibility.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;
import com.rallavan.androidtiendaalemana.service.DownloadProgressInfo;
import com.rallavan.model.StoreBook;
import com.rallavan.model.StoreBook.Status;
import com.rallavan.util.download.service.Helpers;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class DownloadStatusBinder extends CursorBinder {

	public DownloadStatusBinder(Context context, CursorTransformation transformation) {
		super(context, transformation);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// The column text is trimmed and parsed with Integer.valueOf, which throws
		// NumberFormatException on non-numeric text. getfromOrdinal then maps the number to a
		// Status.
		final String rawData = mTransformation.transform(cursor, columnIndex).trim();
		final Status status = StoreBook.Status.getfromOrdinal(Integer.valueOf(rawData));

        final View cloudView = view.findViewById(R.id.library_book_cloud);
        cloudView.setVisibility(Status.NOT_INSTALLED == status ? VISIBLE : GONE);

		// Both download states show the progress frame and disable the card. Every other status
		// hides the frame and enables the card.
		final boolean isRequired = status == Status.DOWNLOAD_REQUIRED || status == Status.METADATA_DOWNLOAD_REQUIRED;

		view.findViewById(R.id.library_progress_bar_frame).setVisibility(isRequired ? VISIBLE : GONE);

		final View cardView = view.findViewById(R.id.library_cardview);
		final boolean enabled = !isRequired;
		// setEnabled is called only when the enabled state actually changes.
		if(enabled != cardView.isEnabled()){
			cardView.setEnabled(enabled);
		}

        final FrameLayout imageLayer = (FrameLayout) view.findViewById(R.id.library_book_image_layer);
        if(status == Status.NOT_INSTALLED){
            // Only NOT_INSTALLED gets the translucent foreground over the cover. Every other
            // status clears it, so a recycled row view does not keep an earlier row's overlay.
            imageLayer.setForeground(ContextCompat.getDrawable(view.getContext(),R.color.translucent));
        } else {
            imageLayer.setForeground(null);
        }


		final View bookIsReadView = view.findViewById(R.id.library_book_isread);
		// The tag is written on every call, before the visibility check below, so the tag always
		// matches this row's status.
		bookIsReadView.setTag(status);

		// This only hides the marker. For NO_DOWNLOAD_REQUIRED, visibility is left to the binder
		// that reads the tag.
		if(status != Status.NO_DOWNLOAD_REQUIRED){
			bookIsReadView.setVisibility(GONE);
		}



		switch(status){
			case DOWNLOAD_REQUIRED:
			case METADATA_DOWNLOAD_REQUIRED:
				// Progress values come from other columns of the same cursor row.
				DownloadProgressInfo progress = DownloadProgressInfo.fromCursor(cursor);
				
				final AppCompatTextView textProgress = (AppCompatTextView) view.findViewById(R.id.library_progress_description);
				textProgress.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));

				ProgressBar bar = (ProgressBar) view.findViewById(R.id.library_progress_bar);
				
				// Both values are shifted right by 8 bits (divided by 256) before the int cast, to
				// fit ProgressBar's int range. For example, a total of 1048576 gives a max of
				// 4096.
				bar.setMax((int)(progress.mOverallTotal >> 8));
				bar.setProgress((int)(progress.mOverallProgress >> 8));
				// A total of zero or less makes the bar indeterminate, so no max is needed.
				bar.setIndeterminate(progress.mOverallTotal <= 0);
				
				break;	
	
			//unused statuses
			default:
				break;			

		}
		
		return true;
	}
}

/*
 * Fills a price text view according to the book's status. Only for UNKNOWN does the bound free
 * flag matter, showing the free label or nothing. Other statuses replace the price with an
 * installing or installed label, or with a cloud icon for NOT_INSTALLED.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;
import com.rallavan.model.StoreBook;
import com.rallavan.model.StoreBook.Status;

public class PriceBinder extends CursorBinder {

	public PriceBinder(Context context, CursorTransformation transformation) {
		super(context, transformation);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (!(view instanceof AppCompatTextView)) { 
			return false;
		}

        final String rawData = mTransformation.transform(cursor, columnIndex).trim();
        // The free flag is a textual boolean; anything other than "true" in any letter case counts
        // as not free.
        final boolean free = Boolean.parseBoolean(rawData);
        
        // The status is read from the "status" column directly, not through the transformation.
        // getColumnIndexOrThrow throws IllegalArgumentException if that column is missing.
        Status status =StoreBook.Status.getfromOrdinal(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
        
        switch (status) {
			case UNKNOWN:
		        // An UNKNOWN status that is not free gets a null text, which empties the view so
		        // no earlier label remains.
		        if(free){
					((AppCompatTextView)view).setText(R.string.free);
		        } else {
					((AppCompatTextView)view).setText((String) null);
		        }
				
				break;
			// Both download states share the installing label.
			case DOWNLOAD_REQUIRED:
			case METADATA_DOWNLOAD_REQUIRED:
				((AppCompatTextView)view).setText(R.string.instalando);
				break;
			case NO_DOWNLOAD_REQUIRED:
				((AppCompatTextView)view).setText(R.string.installed);
				break;
			case NOT_INSTALLED:
				// NOT_INSTALLED shows the mini cloud drawable instead of text. The string has one
				// character, and the ImageSpan covers index 0 to 1, so the icon is drawn in that
				// character's place.
				ImageSpan cloudSpan = new ImageSpan(mContext, R.drawable.mini_cloud);
		
				SpannableString spannableString = new SpannableString(" ");
		
				spannableString.setSpan(cloudSpan, 0, 1, 0);

				((AppCompatTextView)view).setText(spannableString);

				break;
			// Any other status leaves the view's text unchanged.
			default:
				break;
		
		}     
		return true;
	}

}

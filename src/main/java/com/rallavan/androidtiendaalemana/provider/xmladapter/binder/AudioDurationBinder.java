/*
 * Formats a millisecond count, read through the shared transformation, as a short duration in a
 * text view of a SimpleCursorAdapter row. The view is hidden when the count is zero or negative.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;

import java.util.Locale;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class AudioDurationBinder extends CursorBinder {

	public AudioDurationBinder(Context context, CursorTransformation transformation) {
		super(context, transformation);
	}
	
	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		// Any view that is not an AppCompatTextView returns false, so SimpleCursorAdapter binds
		// that view itself.
		if (!(view instanceof AppCompatTextView)) { 
			return false;
		}
        final String rawData = mTransformation.transform(cursor, columnIndex);
        
        
        // Integer.parseInt throws NumberFormatException if the trimmed text is not a whole number.
        final int duration = Integer.parseInt(rawData.trim());
        
        if(duration > 0){
        	// The value is in milliseconds: 125000 gives minutes 2 and seconds 125 % 60 = 5.
        	int minutes = duration / 60000;
        	int seconds = (duration / 1000) % 60;
        	String text;
        	
            // Below an hour the text reads "2m:05s". From 60 minutes on, minutes are split into
            // hours, so 3725000 ms gives 62 minutes, then 1 hour and 2 minutes, shown as
            // "1h:02m:05s".
            if(minutes < 60){
            	text = String.format(Locale.US ,"%dm:%02ds", minutes, seconds);
            } else {
            	int hours = minutes / 60;
            	minutes = minutes % 60;
            	text = String.format(Locale.US ,"%dh:%02dm:%02ds", hours, minutes, seconds);
            }
            
        	AppCompatTextView durationView = (AppCompatTextView) view;
        	durationView.setText(text);
        	durationView.setVisibility(VISIBLE);
        } else {
        	view.setVisibility(GONE);
        }
   	    
		// The hidden case also returns true, so the adapter does not bind this view again itself.
		return true;
	}
	



}

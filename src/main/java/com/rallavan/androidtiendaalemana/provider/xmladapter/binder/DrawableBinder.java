/*
 * Sets an image view's picture from a drawable resource id that the transformation derives from
 * the bound column.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;

public class DrawableBinder extends CursorBinder {

	public DrawableBinder(Context context, CursorTransformation transformation) {
		super(context, transformation);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (!(view instanceof AppCompatImageView)) { 
			return false;
		}

        final int drawableResourceId = mTransformation.transformToResource(cursor, columnIndex);
        
        // A resource id of 0 means there is no drawable. Returning false leaves the view to
        // SimpleCursorAdapter's own binding.
        if(drawableResourceId == 0){
        	return false;
        }
		
		final AppCompatImageView imageView = (AppCompatImageView) view;
		imageView.setImageResource(drawableResourceId);
		
		return true;
	}

}

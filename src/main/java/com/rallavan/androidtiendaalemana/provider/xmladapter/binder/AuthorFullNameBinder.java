/*
 * Shows an author's full name in a text view. It builds a StoreAuthor from the bound column plus a
 * separate "/surname" column and asks it for getFullname.
 */
package com.rallavan.androidtiendaalemana.provider.xmladapter.binder;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;

import com.rallavan.androidtiendaalemana.provider.xmladapter.transformation.CursorTransformation;
import com.rallavan.model.StoreAuthor;

public class AuthorFullNameBinder extends CursorBinder {

	public AuthorFullNameBinder(Context context, CursorTransformation transformation) {
		super(context, transformation);
	}

	@Override
	public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
		if (!(view instanceof AppCompatTextView)) { 
			return false;
		}

        String rawData = mTransformation.transform(cursor, columnIndex);
        // The surname column is looked up by name on each call. getColumnIndexOrThrow throws
        // IllegalArgumentException if the cursor has no "/surname" column.
        final String surname = mTransformation.transform(cursor, cursor.getColumnIndexOrThrow("/surname"));

		// The author object lives only for this call and is used just to compose the displayed
		// name.
		final StoreAuthor author = new StoreAuthor(0L, rawData);
		author.setSurname(surname);

		AppCompatTextView text = (AppCompatTextView) view;
		text.setText(author.getFullname());
		
		return true;
	}
}

package com.rallavan.util.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.widget.GridView;

/**
 * GridView of the library screen.
 */
public class GridViewCompat extends GridView {

    public GridViewCompat(Context context) {
        super(context);
    }

    public GridViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A copy of the checked positions, so later changes to the grid's choices do not show in it.
     */
    public static SparseBooleanArray makeClone(SparseBooleanArray original) {
        SparseBooleanArray clone = new SparseBooleanArray(original.size());
        for (int i = 0; i < original.size(); i++) {
            clone.put(original.keyAt(i), original.valueAt(i));
        }
        return clone;
    }
}

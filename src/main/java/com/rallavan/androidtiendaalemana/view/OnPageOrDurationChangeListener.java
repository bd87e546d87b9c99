package com.rallavan.androidtiendaalemana.view;

/**
 * Implemented by the activity hosting ChapterDetailListFragment, which reports the totals of the
 * loaded chapters: summed duration in seconds, summed pages and the number of chapters.
 */
public interface OnPageOrDurationChangeListener {

    void onDurationOrPagesChanged(int duration, int pages, int count);
}

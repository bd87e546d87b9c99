/*
 * Gives its inherited horizontal strip a fixed title resource and a per-book request URL made by
 * filling the book's repository id into a URL template.
 */
package com.rallavan.androidtiendaalemana.view;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;

/**
 * Strip of books related to the "item" book.
 */
public class RelatedBookListFragment extends HorizontalBookListFragment {

    public RelatedBookListFragment() {
    }

    @Override
    public int getTitle() {
        return R.string.book_details_related_title;
    }

    @Override
    public String getUri(StoreBook book) {
        // A null book throws here, before any URL exists.
        return String.format(Constants.URL_BOOKS_RELEATED, book.getRepositoryId());
    }
}

/*
 * Supplies the two overrides of HorizontalBookListFragment for the similar-books strip: a title
 * string resource and a URI built by formatting Constants.URL_BOOKS_SIMILAR with the book's
 * repository id.
 */
package com.rallavan.androidtiendaalemana.view;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;

/**
 * Strip of books similar to the "item" book.
 */
public class SimilarBookListFragment extends HorizontalBookListFragment {

    public SimilarBookListFragment() {
    }

    @Override
    public int getTitle() {
        return R.string.book_details_similar_title;
    }

    @Override
    public String getUri(StoreBook book) {
        return String.format(Constants.URL_BOOKS_SIMILAR, book.getRepositoryId());
    }
}

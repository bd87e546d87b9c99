package com.rallavan.androidtiendaalemana.view;

import com.rallavan.androidtiendaalemana.R;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;

/**
 * Strip of other books by the author of the "item" book.
 */
public class AuthorBooksStripFragment extends HorizontalBookListFragment {

    public AuthorBooksStripFragment() {
    }

    @Override
    public int getTitle() {
        return R.string.book_details_author_title;
    }

    @Override
    public String getUri(StoreBook book) {
        return String.format(Constants.URL_BOOKS_AUTHOR, book.getRepositoryId());
    }
}

/*
 * Loads a book's chapters from LibraryProvider and keeps them as Chapter objects alongside a
 * parallel list of playable Item entries, one per chapter in the same order. prepare does the
 * blocking query and has to run before any lookup. Until it finds rows, mItems is empty and
 * getChapters returns null. getItem, hasNext and hasPrevious let a player walk the list by index.
 */
package com.rallavan.androidtiendaalemana.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.rallavan.model.Chapter;
import com.rallavan.model.StoreBook;
import com.rallavan.util.Constants;
import com.rallavan.util.LocalBook;

import java.util.ArrayList;
import java.util.List;

public class MusicManager {

    final String TAG = "MusicRetriever";

    /**
     * Starts empty so the index helpers work before prepare; replaced only when the query returns
     * rows.
     */
    List<Item> mItems = new ArrayList<Item>();

    final ContentResolver mContentResolver;
    private ArrayList<Chapter> chapters;

    public MusicManager(ContentResolver contentResolver) {
        this.mContentResolver = contentResolver;
    }

    /**
     * Queries the BOOK_CHAPTERS URI for the book's internal id with no sort order, so the provider
     * orders chapters by position. On a null or empty cursor it returns early and leaves the
     * earlier lists untouched.
     */
    public void prepare(Context context, final StoreBook storeBook) {
        Uri uri = LibraryProvider.getUri(
                LibraryProvider.BOOK_CHAPTERS,
                storeBook.getInternalId());
        if (Constants.DO_LOGGING) Log.i(TAG, "Querying media...");
        Cursor cursor = null;
        if (Constants.DO_LOGGING) Log.i(TAG, "URI: " + uri.toString());

        try {
            cursor = mContentResolver.query(uri, null, null, null, null);
            if (Constants.DO_LOGGING) Log.i(TAG, "Query finished. " +
                    (cursor == null ? "Returned NULL." : "Returned a cursor."));
            if (cursor == null) {
                // Query failed...
                if (Constants.DO_LOGGING) Log.e(TAG, "Failed to retrieve music: cursor is null :-(");
                return;
            }
            if (!cursor.moveToFirst()) {
                // The book has no chapters.
                if (Constants.DO_LOGGING) Log.e(TAG, "Failed to move cursor to first row (no query results).");
                return;
            }
            if (Constants.DO_LOGGING) Log.i(TAG, "Listing...");
            // Both lists are sized from the row count and filled in lockstep, so index i in mItems
            // matches index i in chapters.
            mItems = new ArrayList<>(cursor.getCount());
            chapters = new ArrayList<>(cursor.getCount());
            Chapter chapter;
            do {
                chapter = Chapter.fromCursor(cursor);
                chapters.add(chapter);
                mItems.add(new Item(context, chapter, storeBook));
            } while (cursor.moveToNext());

        } finally {
            // Closes the cursor on every exit, including the early returns.
            if (cursor != null) {
                cursor.close();
            }
        }
        if (Constants.DO_LOGGING) Log.i(TAG, "Done querying media. MusicRetriever " +
                "is ready with items " + mItems.size());
    }

    public ArrayList<Chapter> getChapters() {
        return chapters;
    }

    public ContentResolver getContentResolver() {
        return mContentResolver;
    }

    public static class Item {
        final long id;
        final String artist;
        final String title;
        String subtitle;
        final String album;
        final long duration;
        final Uri uri;

        public Item(long id, String artist, String title, String album, long duration,
                    Uri uri) {
            this.id = id;
            this.artist = artist;
            this.title = title;
            this.album = album;
            this.duration = duration;
            this.uri = uri;
        }

        /**
         * The id is the chapter's position, not its row id; the artist falls back to the book's
         * author when the chapter has none; the album is the book title; and the URI comes from
         * LocalBook.
         */
        public Item(Context context, Chapter chapter, StoreBook storeBook) {
            this.id = chapter.getPosition();
            this.artist = chapter.getAuthor() == null ? storeBook.getAuthor() : chapter.getAuthor();
            this.title = chapter.getTitle();
            this.subtitle = chapter.getSubtitle();
            this.album = storeBook.getTitle();
            this.duration = chapter.getDuration();
            this.uri = LocalBook.getInstance(context).getAudioUri(chapter, storeBook);
        }

        public long getId() {
            return id;
        }

        public String getArtist() {
            return artist;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getAlbum() {
            return album;
        }

        public long getDuration() {
            return duration;
        }

        public Uri getURI() {
            return uri;
        }
    }

    /**
     * Returns null for indices outside the list instead of throwing.
     */
    public Item getItem(int index) {
        return index < mItems.size() && index >= 0 ? mItems.get(index) : null;
    }

    /**
     * True when another item follows i; on an empty list size() - 1 is -1, so it is false for any
     * non-negative i.
     */
    public boolean hasNext(int i) {
        return i < mItems.size() - 1;
    }

    public boolean isEmpty(){
        return mItems.isEmpty();
    }

    /**
     * Checks only the lower bound and ignores the list size.
     */
    public boolean hasPrevious(int i) {
        return i > 0;
    }
}

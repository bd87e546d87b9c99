package com.rallavan.androidtiendaalemana.provider;

import android.content.Context;
import android.os.AsyncTask;

import com.rallavan.model.StoreBook;

/**
 * Worker thread class that prepares the given MusicManager object and then notifies the
 * provided MusicRetrieverPreparedListener.
 */
public class PrepareMusicRetrieverTask extends AsyncTask<Object,Void,Void> {

    final MusicManager mRetriever;
    final MusicRetrieverPreparedListener mListener;

    /**
     * Constructor.
     * @param retriever The MusicManager object to prepare.
     * @param listener The MusicRetrieverPreparedListener to notify upon completion.
     */
    public PrepareMusicRetrieverTask(MusicManager retriever, MusicRetrieverPreparedListener listener) {
        mRetriever = retriever;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Object... params) {
        // params must hold the Context first and the StoreBook second; other types fail the casts
        // with ClassCastException.
        mRetriever.prepare((Context) params[0], (StoreBook) params[1]);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Called on the main thread after prepare returns, including when prepare found no
        // chapters.
        mListener.onMusicRetrieverPrepared();
    }

    /**
     * This interface defines what to do after a MusicManager object is done preparing itself.
     */
    public interface MusicRetrieverPreparedListener {

        /**
         * What to do when the music manager is done preparing itself.
         */
        void onMusicRetrieverPrepared();
    }
}

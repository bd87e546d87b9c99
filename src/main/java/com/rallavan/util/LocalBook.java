/*
 * Maps a book's store id to file locations under a "library" folder inside the app's external
 * store files directory. It is a single shared instance created on first use. Each book gets its
 * own folder, library/<appStoreId>, holding its metadata, config, receipt, text and audio files.
 * The methods only build File objects; none of them creates or checks the file.
 */
package com.rallavan.util;

import android.content.Context;
import android.net.Uri;

import com.rallavan.model.Chapter;
import com.rallavan.model.StoreBook;

import java.io.File;

public class LocalBook {

	private static LocalBook instance;

	private final File dataPath;

	/**
	 * Throws when external storage is unavailable. Because instance then stays null, a later
	 * getInstance call tries again.
	 */
	private LocalBook(Context context) {
		// The library lives inside the external files directory of the store.
		File externalDataPath = AndroidUtils.getExternalStoreFilesDir(context);
		if (externalDataPath == null) {
			throw new IllegalStateException("Storage not prepared yet");
		}

		dataPath = new File(externalDataPath, Constants.LIBRARY_FOLDER);
	}

	/**
	 * Synchronized so concurrent first calls build only one instance. The application context is
	 * stored so no Activity is retained.
	 */
	public synchronized static LocalBook getInstance(Context context) {
		if (instance == null) {
			instance = new LocalBook(context.getApplicationContext());
		}

		return instance;
	}

	public File bookFilesFolder(String appStoreId) {
		return new File(dataPath, appStoreId);
	}

	public File getMetadataFileForAppStoreId(String appStoreId) {
		File bookFolder = new File(this.dataPath, appStoreId);
		return new File(bookFolder, "books.json");
	}

	public File getBookTextFileForAppStoreId(String appStoreId, String filename) {
		File bookFolder = new File(this.dataPath, appStoreId);
		return new File(bookFolder, filename + ".txt");
	}

	public File getBookAudioFileForAppStoreId(String appStoreId, String filename) {
		File bookFolder = new File(this.dataPath, appStoreId);
		// The extension comes from BOOK_AUDIO_FORMAT: ("b1", "c2") gives library/b1/c2.m4a.
		return new File(bookFolder, filename + '.' + Constants.BOOK_AUDIO_FORMAT);
	}

	public File getConfigurationFileForAppStoreId(String appStoreId) {
		File bookFolder = new File(this.dataPath, appStoreId);
		return new File(bookFolder, "config.json");
	}

	public File receiptPathForAppStoreId(String appStoreId) {
		File bookFolder = new File(this.dataPath, appStoreId);
		return new File(bookFolder, "receipt");
	}

	/**
	 * The book's repository id is the folder and the chapter id is the file name.
	 */
	public Uri getAudioUri(Chapter chapter, StoreBook book) {
		return Uri.fromFile(getBookAudioFileForAppStoreId(book.getRepositoryId(), chapter.getChapterId()));
	}
}

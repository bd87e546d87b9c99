/*
 * Holds one catalogue book and converts it between four forms: Android Parcels, SQLite rows read
 * through a Cursor and written as ContentValues under the StoreBookColumns names, an XML-backed
 * cursor whose columns are slash-prefixed paths, and JSON objects. The Parcel constructor must
 * read fields in exactly the order writeToParcel writes them. Status is stored in every form by
 * its ordinal and decoded with getfromOrdinal, so reordering the enum constants changes the
 * meaning of stored data. equals, hashCode and toString depend on repositoryId alone, and
 * mergeWithDatabaseData copies locally kept state onto a record.
 */
package com.rallavan.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBook implements Serializable, Parcelable {

	private static final long serialVersionUID = 6498443672714195673L;

	/**
	 * Rebuilds books from a Parcel by delegating to the private Parcel constructor.
	 */
	public static final Parcelable.Creator<StoreBook> CREATOR = new Parcelable.Creator<StoreBook>() {
		public StoreBook createFromParcel(Parcel in) {
			return new StoreBook(in);
		}

		public StoreBook[] newArray(int size) {
			return new StoreBook[size];
		}
	};

	public enum Status {
		NO_DOWNLOAD_REQUIRED, DOWNLOAD_REQUIRED, UNKNOWN, NOT_INSTALLED, METADATA_DOWNLOAD_REQUIRED;

		/**
		 * Scans the constants linearly rather than indexing values(), so an out-of-range ordinal
		 * such as 7 or -1 yields UNKNOWN instead of throwing.
		 */
		public static Status getfromOrdinal(int ordinal) {
			for (Status status : Status.values()) {
				if (status.ordinal() == ordinal)
					return status;
			}
			return UNKNOWN;
		}
	}

	private String repositoryId;
	private String title;
	private String author;
	private String description;
	private String iconURL;
	private boolean isAudio;
	private boolean isFree;
	private boolean isNewIcon;
	private boolean isPromoIcon;
	private boolean isRead;
	private boolean isPublished;
	private String textType;
	private String language;
	private String price;
	private String customIcon;
	private String collection;
	private String syncSource;
	private String signature;
	private long position;
	private long modifyDate;
	private Long internalId;
	/**
	 * Stays UNKNOWN for books built by the public constructor or by fromXmlCursor, and for cursor
	 * rows or JSON objects without a status.
	 */
	private Status status = Status.UNKNOWN;

	/**
	 * Used by the static factories, which then assign fields directly.
	 */
	private StoreBook() {
	}

	/**
	 * Mirrors writeToParcel step for step. internalId goes through readValue because it is a
	 * nullable Long. The boolean arrays are allocated with lengths 4 and 2 to match the arrays
	 * written, since readBooleanArray needs the lengths to agree.
	 */
	private StoreBook(Parcel src) {
		internalId = (Long) src.readValue(getClass().getClassLoader());
		title = src.readString();
		author = src.readString();
		description = src.readString();
		repositoryId = src.readString();
		iconURL = src.readString();
		boolean[] values = new boolean[4];
		src.readBooleanArray(values);
		isAudio = values[0];
		isFree = values[1];
		isNewIcon = values[2];
		isPromoIcon = values[3];
		textType = src.readString();
		language = src.readString();
		price = src.readString();
		status = Status.getfromOrdinal(src.readInt());
		signature = src.readString();
		boolean[] isReadPublished = new boolean[2];
		src.readBooleanArray(isReadPublished);
		isRead = isReadPublished[0];
		isPublished = isReadPublished[1];
		customIcon = src.readString();
		collection = src.readString();
		syncSource = src.readString();
		modifyDate = src.readLong();
		position = src.readLong();
	}

	/**
	 * internalId is set to 1 rather than left null. Status stays UNKNOWN, and every other field
	 * keeps its default until a setter assigns it.
	 */
	public StoreBook(String repositoryId, boolean isAudio, String textType, String title) {
		this.internalId = 1L;
		this.title = title;
		this.repositoryId = repositoryId;
		this.isAudio = isAudio;
		this.textType = textType;
	}

	/**
	 * Takes only status, isRead, signature and internalId from the given stored book, keeping this
	 * book's catalogue fields such as title and price. The argument must be non-null.
	 */
	public void mergeWithDatabaseData(StoreBook book) {
		this.status = book.status;
		this.isRead = book.isRead;
		this.signature = book.signature;
		this.internalId = book.internalId;
	}

	public String getSignature() {
		return signature;
	}

	public String getCollection() {
		return collection;
	}

	public String getSyncSource() {
		return syncSource;
	}

	public long getPosition() {
		return position;
	}

	/**
	 * Boxes the primitive field, so the result is never null.
	 */
	public Long getModifyDate() {
		return modifyDate;
	}

	/**
	 * Null for books built by fromXmlCursor or createFromJSON, since neither factory assigns it.
	 */
	public Long getInternalId() {
		return internalId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isPublished() {
		return isPublished;
	}

	public void setPublished(boolean isPublished) {
		this.isPublished = isPublished;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getRepositoryId() {
		return repositoryId;
	}

	public void setRepositoryId(String repositoryId) {
		this.repositoryId = repositoryId;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public boolean isAudio() {
		return isAudio;
	}

	public void setAudio(boolean isAudio) {
		this.isAudio = isAudio;
	}

	public String getTextType() {
		return textType;
	}

	public void setTextType(String textType) {
		this.textType = textType;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public boolean isFree() {
		return isFree;
	}

	public void setFree(boolean isFree) {
		this.isFree = isFree;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public boolean isNewIcon() {
		return isNewIcon;
	}

	public void setNewIcon(boolean isNewIcon) {
		this.isNewIcon = isNewIcon;
	}

	public boolean isPromoIcon() {
		return isPromoIcon;
	}

	public void setPromoIcon(boolean isPromoIcon) {
		this.isPromoIcon = isPromoIcon;
	}

	public boolean isRead() {
		return isRead;
	}

	public void setIsRead(boolean isRead) {
		this.isRead = isRead;
	}

	public String getCustomIcon() {
		return customIcon;
	}

	public void setCustomIcon(String customIcon) {
		this.customIcon = customIcon;
	}

	public void setSyncSource(String syncSource) {
		this.syncSource = syncSource;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here is a contract with the Parcel constructor, so any new field must be added at
	 * the same position in both. Status goes in as its ordinal.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(internalId);
		dest.writeString(title);
		dest.writeString(author);
		dest.writeString(description);
		dest.writeString(repositoryId);
		dest.writeString(iconURL);
		// Packs four flags into one array; the reader allocates exactly four slots.
		dest.writeBooleanArray(new boolean[] { isAudio, isFree, isNewIcon, isPromoIcon });
		dest.writeString(textType);
		dest.writeString(language);
		dest.writeString(price);
		dest.writeInt(status.ordinal());
		dest.writeString(signature);
		dest.writeBooleanArray(new boolean[] { isRead, isPublished });
		dest.writeString(customIcon);
		dest.writeString(collection);
		dest.writeString(syncSource);
		dest.writeLong(modifyDate);
		dest.writeLong(position);
	}

	/**
	 * title and author are required, and getColumnIndexOrThrow fails when they are missing. Every
	 * other column is optional, so a narrower projection leaves those fields at their defaults.
	 * price and customIcon are never read from a row.
	 */
	public static StoreBook fromCursor(Cursor cursor) {
		StoreBook book = new StoreBook();

		book.title = cursor.getString(cursor.getColumnIndexOrThrow(StoreBookColumns.TITLE));
		book.author = cursor.getString(cursor.getColumnIndexOrThrow(StoreBookColumns.AUTHOR));
		int index = cursor.getColumnIndex(StoreBookColumns.DESCRIPTION);
		if (index > -1)
			book.description = cursor.getString(index);
		index = cursor.getColumnIndex(StoreBookColumns.REPOSITORY_ID);
		if (index > -1)
			book.repositoryId = cursor.getString(index);
		index = cursor.getColumnIndex(StoreBookColumns.ICON_URL);
		if (index > -1)
			book.iconURL = cursor.getString(index);
		index = cursor.getColumnIndex(StoreBookColumns.IS_AUDIO);
		// Flags are stored as shorts and only the value 1 counts as true, so a stored 2 reads as
		// false.
		if (index > -1)
			book.isAudio = cursor.getShort(index) == 1;
		index = cursor.getColumnIndex(StoreBookColumns.IS_FREE);
		if (index > -1)
			book.isFree = cursor.getShort(index) == 1;
		index = cursor.getColumnIndex(StoreBookColumns.IS_NEW_ICON);
		if (index > -1)
			book.isNewIcon = cursor.getShort(index) == 1;
		index = cursor.getColumnIndex(StoreBookColumns.IS_PROMO_ICON);
		if (index > -1)
			book.isPromoIcon = cursor.getShort(index) == 1;
		index = cursor.getColumnIndex(StoreBookColumns.TEXT_TYPE);
		if (index > -1)
			book.textType = cursor.getString(index);
		index = cursor.getColumnIndex(StoreBookColumns.LANGUAGE);
		if (index > -1)
			book.language = cursor.getString(index);
		index = cursor.getColumnIndex(StoreBookColumns.STATUS);
		if (index > -1)
			book.status = Status.getfromOrdinal(cursor.getInt(index));
		index = cursor.getColumnIndex(StoreBookColumns.SIGNATURE);
		if (index > -1)
			book.signature = cursor.getString(index);
		index = cursor.getColumnIndex(StoreBookColumns.COLLECTION);
		if (index > -1)
			book.collection = cursor.getString(index);
		index = cursor.getColumnIndex(StoreBookColumns.SYNC_SOURCE);
		if (index > -1)
			book.syncSource = cursor.getString(index);
		// Looks the index up again rather than reusing index; the effect is the same as the other
		// optional columns.
		if (cursor.getColumnIndex(StoreBookColumns.MODIFY_DATE) > -1)
			book.modifyDate = cursor.getLong(cursor.getColumnIndex(StoreBookColumns.MODIFY_DATE));
		if (cursor.getColumnIndex(StoreBookColumns.POSITION) > -1)
			book.position = cursor.getLong(cursor.getColumnIndex(StoreBookColumns.POSITION));
		index = cursor.getColumnIndex(StoreBookColumns.IS_READ);
		if (index > -1)
			book.isRead = cursor.getShort(index) == 1;
		// Unlike the other optional columns, _ID has no presence check, so the cursor must include
		// it.
		book.internalId = cursor.getLong(cursor.getColumnIndex(StoreBookColumns._ID));
		// isPublished is not read from the row, so every book loaded here counts as published.
		book.isPublished = true;

		return book;
	}

	/**
	 * Eleven columns are required through getColumnIndexOrThrow. Flag columns are true only when
	 * the text equals "true" exactly, so "TRUE" or "1" read as false and a null value throws.
	 * Status and internalId are left unset.
	 */
	public static StoreBook fromXmlCursor(Cursor xmlCursor) {
		StoreBook book = new StoreBook();
		book.title = xmlCursor.getString(xmlCursor.getColumnIndexOrThrow("/title"));
		book.author = xmlCursor.getString(xmlCursor.getColumnIndexOrThrow("/author"));
		book.description = xmlCursor.getString(xmlCursor.getColumnIndexOrThrow("/description"));
		book.repositoryId = xmlCursor.getString(xmlCursor.getColumnIndexOrThrow("/repositoryId"));
		book.iconURL = xmlCursor.getString(xmlCursor.getColumnIndexOrThrow("/iconUrl"));
		book.isAudio = xmlCursor.getString(xmlCursor.getColumnIndexOrThrow("/isAudio")).equals("true");
		book.isFree = xmlCursor.getString(xmlCursor.getColumnIndexOrThrow("/isFree")).equals("true");
		book.isNewIcon = xmlCursor.getString(xmlCursor.getColumnIndexOrThrow("/isNewIcon")).equals("true");
		book.isPromoIcon = xmlCursor.getString(xmlCursor.getColumnIndexOrThrow("/isPromoIcon")).equals("true");
		book.textType = xmlCursor.getString(xmlCursor.getColumnIndexOrThrow("/textType"));
		book.language = xmlCursor.getString(xmlCursor.getColumnIndexOrThrow("/language"));
		int index = xmlCursor.getColumnIndex("/isPublished");
		// A missing /isPublished column counts as published; a present one is true only for the
		// text "true".
		book.isPublished = index < 0 || xmlCursor.getString(index).equals("true");
		index = xmlCursor.getColumnIndex("/customIcon");
		if (index >= 0)
			book.customIcon = xmlCursor.getString(index);
		return book;
	}

	/**
	 * Writes flags as 1 or 0 shorts to match the == 1 test in fromCursor, and writes status as its
	 * ordinal. internalId, price, isPublished and customIcon are not included.
	 */
	public ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();

		contentValues.put(StoreBookColumns.TITLE, title);
		contentValues.put(StoreBookColumns.AUTHOR, author);
		contentValues.put(StoreBookColumns.DESCRIPTION, description);
		contentValues.put(StoreBookColumns.REPOSITORY_ID, repositoryId);
		contentValues.put(StoreBookColumns.ICON_URL, iconURL);
		contentValues.put(StoreBookColumns.IS_AUDIO, isAudio ? (short) 1 : (short) 0);
		contentValues.put(StoreBookColumns.IS_FREE, isFree ? (short) 1 : (short) 0);
		contentValues.put(StoreBookColumns.IS_NEW_ICON, isNewIcon ? (short) 1 : (short) 0);
		contentValues.put(StoreBookColumns.IS_PROMO_ICON, isPromoIcon ? (short) 1 : (short) 0);
		contentValues.put(StoreBookColumns.TEXT_TYPE, textType);
		contentValues.put(StoreBookColumns.LANGUAGE, language);
		contentValues.put(StoreBookColumns.STATUS, status.ordinal());
		contentValues.put(StoreBookColumns.IS_READ, isRead ? (short) 1 : (short) 0);
		// Nullable columns are added only when set, so an update built from these values leaves a
		// stored signature, collection or sync source in place instead of overwriting it with
		// null.
		if (signature != null)
			contentValues.put(StoreBookColumns.SIGNATURE, signature);
		if (collection != null)
			contentValues.put(StoreBookColumns.COLLECTION, collection);
		if (syncSource != null)
			contentValues.put(StoreBookColumns.SYNC_SOURCE, syncSource);
		contentValues.put(StoreBookColumns.MODIFY_DATE, modifyDate);
		contentValues.put(StoreBookColumns.POSITION, position);

		return contentValues;

	}

	/**
	 * title, author, repositoryId, iconUrl, the four icon and type flags, textType and language
	 * are required, and getString or getBoolean throws JSONException when one is missing. The
	 * remaining keys are optional and fall back to field defaults.
	 */
	public static StoreBook createFromJSON(JSONObject jObject) throws JSONException {
		StoreBook book = new StoreBook();
		book.title = jObject.getString("title");
		book.author = jObject.getString("author");
		if (jObject.has("description"))
			book.description = jObject.getString("description");
		book.repositoryId = jObject.getString("repositoryId");
		book.iconURL = jObject.getString("iconUrl");
		book.isAudio = jObject.getBoolean("isAudio");
		book.isFree = jObject.getBoolean("isFree");
		book.isNewIcon = jObject.getBoolean("isNewIcon");
		book.isPromoIcon = jObject.getBoolean("isPromoIcon");
		book.textType = jObject.getString("textType");
		book.language = jObject.getString("language");
		if (jObject.has("isRead"))
			book.isRead = jObject.getBoolean("isRead");
		// optInt returns 0 for a value that is not numeric, which maps to NO_DOWNLOAD_REQUIRED. A
		// status of 3 gives NOT_INSTALLED, and 9 gives UNKNOWN.
		if (jObject.has("status"))
			book.status = Status.getfromOrdinal(jObject.optInt("status"));
		if (jObject.has("signature"))
			book.signature = jObject.getString("signature");
		if (jObject.has("collection"))
			book.collection = jObject.getString("collection");
		if (jObject.has("syncSource"))
			book.syncSource = jObject.getString("syncSource");
		if (jObject.has("modifyDate"))
			book.modifyDate = jObject.getLong("modifyDate");
		if (jObject.has("position"))
			book.position = jObject.getLong("position");
		// An absent key counts as published, as in fromXmlCursor.
		if (jObject.has("isPublished"))
			book.isPublished = jObject.getBoolean("isPublished");
		else
			book.isPublished = true;
		if (jObject.has("customIcon"))
			book.customIcon = jObject.getString("customIcon");
		return book;
	}

	/**
	 * Uses only repositoryId, to stay consistent with equals; a null id hashes to 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((repositoryId == null) ? 0 : repositoryId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		StoreBook other = (StoreBook) obj;
		if (repositoryId == null) {
			if (other.repositoryId != null)
				return false;
		} else if (!repositoryId.equals(other.repositoryId))
			return false;
		return true;
	}

	/**
	 * Returns the bare repositoryId, which may be null.
	 */
	@Override
	public String toString() {
		return repositoryId;
	}

	/**
	 * Column names shared by fromCursor and getContentValues, with _ID inherited from BaseColumns.
	 * They match the JSON keys and the XML paths without the leading slash.
	 */
	public static class StoreBookColumns implements BaseColumns {
		public static final String REPOSITORY_ID = "repositoryId";
		public static final String TITLE = "title";
		public static final String AUTHOR = "author";
		public static final String DESCRIPTION = "description";
		public static final String ICON_URL = "iconUrl";
		public static final String IS_AUDIO = "isAudio";
		public static final String IS_FREE = "isFree";
		public static final String IS_NEW_ICON = "isNewIcon";
		public static final String IS_PROMO_ICON = "isPromoIcon";
		public static final String TEXT_TYPE = "textType";
		public static final String LANGUAGE = "language";
		public static final String PRICE = "price";
		public static final String IS_READ = "isRead";
		public static final String STATUS = "status";
		public static final String SIGNATURE = "signature";
		public static final String COLLECTION = "collection";
		public static final String SYNC_SOURCE = "syncSource";
		public static final String MODIFY_DATE = "modifyDate";
		public static final String POSITION = "position";
		public static final String IS_PUBLISHED = "isPublished";
		public static final String CUSTOM_ICON = "customIcon";
	}
}

/*
 * Holds one chapter of a store book and moves it between four forms: JSON through createFromJSON,
 * a database row through fromCursor and getContentValues, an Android Parcel through writeToParcel
 * and the Parcel constructor, and Java serialization. readText loads the chapter's text from a
 * local file that LocalBook finds from the book's repository id and this chapterId. internalId is
 * filled only from a cursor or a parcel, the public constructor fixes bookId to 1, and
 * createFromJSON leaves both null. Equality, hashing and toString rest only on bookId and
 * position, so two chapters with the same pair are equal whatever their titles.
 */
package com.rallavan.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.rallavan.util.AndroidUtils;
import com.rallavan.util.LocalBook;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Chapter implements Serializable, Parcelable{
	
	private static final long serialVersionUID = -3757834910298563586L;
	
	/**
	 * Row key read from the _ID column. getContentValues never writes it, and it stays null in
	 * chapters built by the public constructor or from JSON.
	 */
	private Long internalId;
	
	/**
	 * Key of the owning book, used by equals and hashCode. It is boxed so it can be null, and
	 * hashCode counts null as 0.
	 */
	private Long bookId;
	
	private String iconUrl;
	
    private String chapterId;

    private int position;

    private String title;
    
    private String subtitle;
    
    private String author;

    /**
     * Content-type flags. The cursor and ContentValues forms store each one as a short 1 or 0, and
     * the parcel packs all four into one boolean array in this field order.
     */
    private boolean isAudio;
    
    private boolean isText;
    
    private boolean isPdf;
    
    private boolean isAlwaysRead;

    private String summary;

    private int duration;
    
    private int pages;

    public Chapter(String chapterId, String title, String subtitle, String author, String summary, boolean isAudio, boolean isText, boolean isPdf, boolean isAlwaysRead, int duration, int position, int pages) {
        this.chapterId = chapterId;
        
        // The icon value is derived here rather than passed in, so chapterId "c7" gives "c7_th".
        // createFromJSON instead reads iconUrl straight from the JSON.
        this.iconUrl = chapterId+"_th";
        
        this.title = title;
        this.author = author;
        this.summary = summary;
        this.isAudio = isAudio;
        this.isText=isText;
        this.isPdf=isPdf;
        this.isAlwaysRead = isAlwaysRead;
        this.duration = duration;
        this.position = position;
        this.subtitle = subtitle;
        
        // Every chapter built by this constructor gets bookId 1, so equality among such chapters
        // depends on position alone.
        this.bookId = 1L;
        
        this.pages = pages;
    }

    public int getPosition() {
        return position;
    }
    
    public int getDuration() {
        return duration;
    }
    
    public int getPages() {
        return  pages;
    }
    
    public String getChapterId() {
        return chapterId;
    }

    public String getTitle() {
        return title;
    }
    
    public String getSubtitle() {
		return subtitle;
	}
    
    public String getAuthor() {
        return author;
    }
    
    public final String getSummary() {
        return summary;
    }

    public boolean isAudio() {
		return isAudio;
	}

    public boolean isText() {
		return isText;
	}
    
    public boolean isPdf() {
		return isPdf;
	}    
    
    public boolean isAlwaysRead() {
		return isAlwaysRead;
	}

    /**
     * Reads the chapter's text file line by line and joins the lines with single '\n' characters.
     * Any kind of line end therefore becomes '\n' and a trailing newline is dropped: a file
     * holding "a\r\nb\n" returns "a\nb", and an empty file returns an empty string. An IOException
     * from opening or reading propagates. The reader is closed in the finally block, and an error
     * from close is swallowed so it cannot replace the result or the first exception.
     */
    public String readText(Context context,StoreBook book) throws IOException {
    	BufferedReader br = null;
        try {
            StringBuilder sb = new StringBuilder();
            // The file path comes from LocalBook, keyed by the book's repository id and this
            // chapter's id.
            br = new BufferedReader(new FileReader(LocalBook.getInstance(context).getBookTextFileForAppStoreId(book.getRepositoryId(),chapterId)), 8192);
            String line = br.readLine();
            boolean first = true;
            while (line != null) {            	
            	// The separator goes before every line except the first, which is why no newline
            	// trails the result.
            	if(!first)
            		sb.append('\n');
            	first = false;
            	sb.append(line);
                line = br.readLine();
            }
            return sb.toString();
        } finally {
        	try {if(br != null) br.close();} catch(IOException e) {}
        }    	        
    }    

	/**
	 * Fills a blank chapter directly from JSON keys. getInt and getBoolean throw JSONException
	 * when position, any of the four flags, duration or pages is missing, while subtitle and
	 * summary go through optString. internalId and bookId stay null.
	 */
	public static Chapter createFromJSON(JSONObject json) throws JSONException {
        Chapter chapter = new Chapter();
        
        chapter.iconUrl = AndroidUtils.getString(json, "iconUrl");
        chapter.chapterId = AndroidUtils.getString(json, "chapterId");
        chapter.position = json.getInt("position");
        chapter.title = AndroidUtils.getString(json, "title");
        chapter.subtitle = AndroidUtils.optString(json, "subtitle");
        chapter.author = AndroidUtils.getString(json, "author");
        chapter.summary = AndroidUtils.optString(json, "summary");
        chapter.isAudio = json.getBoolean("isAudio");
        chapter.isText = json.getBoolean("isText");
        chapter.isPdf = json.getBoolean("isPdf");
        chapter.isAlwaysRead = json.getBoolean("isAlwaysRead");
        chapter.duration = json.getInt("duration");
        chapter.pages = json.getInt("pages");
        
        return chapter;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Field order here must match the Parcel constructor exactly, because a parcel is read
		// back by position. writeValue is used for the two Long fields so a null value survives
		// the trip.
		out.writeValue(this.internalId);
		out.writeString(this.iconUrl);
		out.writeString(this.chapterId);
		out.writeInt(this.position);
		out.writeString(this.title);
		out.writeString(this.subtitle);
		out.writeString(this.author);
		out.writeString(this.summary);
		// Four flags go in one array, so the reader must allocate an array of exactly length 4.
		out.writeBooleanArray(new boolean[] {this.isAudio, this.isText, this.isPdf, this.isAlwaysRead});
		out.writeInt(this.duration);
		out.writeValue(this.bookId);
		out.writeInt(this.pages);
	}
	
	public static final Parcelable.Creator<Chapter> CREATOR = new Parcelable.Creator<Chapter>() {
		public Chapter createFromParcel(Parcel in) {
			return new Chapter(in);
		}

		public Chapter[] newArray(int size) {
			return new Chapter[size];
		}
	};	
	
	/**
	 * Reads fields in the same order writeToParcel wrote them, so adding a field means changing
	 * both places together.
	 */
	private Chapter(Parcel in) {
		// readValue needs a class loader for the boxed Long values, and this class's loader is
		// passed.
		ClassLoader classLoader = getClass().getClassLoader();
		this.internalId = (Long) in.readValue(classLoader);
		this.iconUrl = in.readString();
		this.chapterId = in.readString();
		this.position = in.readInt();
		this.title = in.readString();
		this.subtitle = in.readString();
		this.author = in.readString();
		this.summary = in.readString();
		boolean[] flags = new boolean[4];
		in.readBooleanArray(flags);
		this.isAudio = flags[0];
		this.isText = flags[1];
		this.isPdf = flags[2];
		this.isAlwaysRead = flags[3];
		this.duration = in.readInt();
		this.bookId = (Long) in.readValue(classLoader);
		this.pages = in.readInt();
	}	

	//used to generate the model object from the db or from JSON
	private Chapter() { 
	}
	
	/**
	 * Column names for the chapter table, shared by fromCursor and getContentValues. _ID comes
	 * from BaseColumns.
	 */
	public static class ChapterColumns implements BaseColumns {
		
		public static final String ICON_URL = "iconUrl";
		
		public static final String CHAPTER_ID = "chapterId";
				
		public static final String POSITION = "position";

		public static final String TITLE = "title";
		
		public static final String SUBTITLE = "subtitle";
		
		public static final String AUTHOR = "author";
		
		public static final String SUMMARY = "summary";

		public static final String IS_AUDIO = "isAudio";
		
		public static final String IS_TEXT = "isText";
		
		public static final String IS_PDF = "isPdf";
		
		public static final String IS_ALWAYS_READ = "isAlwaysRead";
		
		public static final String DURATION = "duration";
		
		public static final String BOOK_ID = "bookId";
		
		public static final String PAGES = "pages";
		
	}
	
	/**
	 * Builds a chapter from the cursor's current row. getColumnIndexOrThrow throws
	 * IllegalArgumentException if any listed column is absent from the projection. A flag column
	 * counts as true only when the stored short equals exactly 1, so 0, 2 or -1 all read as false.
	 */
	public static Chapter fromCursor(Cursor cursor) {

		Chapter chapter = new Chapter();
		
		chapter.iconUrl = cursor.getString(cursor.getColumnIndexOrThrow(ChapterColumns.ICON_URL));
		chapter.chapterId = cursor.getString(cursor.getColumnIndexOrThrow(ChapterColumns.CHAPTER_ID));
		chapter.position = cursor.getInt(cursor.getColumnIndexOrThrow(ChapterColumns.POSITION));
		chapter.title = cursor.getString(cursor.getColumnIndexOrThrow(ChapterColumns.TITLE));
		chapter.subtitle = cursor.getString(cursor.getColumnIndexOrThrow(ChapterColumns.SUBTITLE));
		chapter.author = cursor.getString(cursor.getColumnIndexOrThrow(ChapterColumns.AUTHOR));
		chapter.summary = cursor.getString(cursor.getColumnIndexOrThrow(ChapterColumns.SUMMARY));
		chapter.isAudio = cursor.getShort(cursor.getColumnIndexOrThrow(ChapterColumns.IS_AUDIO)) == 1;
		chapter.isText = cursor.getShort(cursor.getColumnIndexOrThrow(ChapterColumns.IS_TEXT)) == 1;
		chapter.isPdf = cursor.getShort(cursor.getColumnIndexOrThrow(ChapterColumns.IS_PDF)) == 1;
		chapter.isAlwaysRead = cursor.getShort(cursor.getColumnIndexOrThrow(ChapterColumns.IS_ALWAYS_READ)) == 1;
		chapter.duration = cursor.getInt(cursor.getColumnIndexOrThrow(ChapterColumns.DURATION));
		// cursor.getLong returns a primitive that is then boxed, so internalId and bookId are
		// never null in a chapter read here.
		chapter.internalId = cursor.getLong(cursor.getColumnIndexOrThrow(ChapterColumns._ID));
		chapter.bookId = cursor.getLong(cursor.getColumnIndexOrThrow(ChapterColumns.BOOK_ID));
		chapter.pages = cursor.getInt(cursor.getColumnIndexOrThrow(ChapterColumns.PAGES));
		
		return chapter;
	}	
	
	/**
	 * Produces the column values for an insert or update. Flags become short 1 or 0 to match the
	 * == 1 test in fromCursor. _ID is left out, so internalId is read from rows but never written
	 * by this method.
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		
		values.put(ChapterColumns.ICON_URL, this.iconUrl);
		values.put(ChapterColumns.CHAPTER_ID, this.chapterId);
		values.put(ChapterColumns.POSITION, this.position);
		values.put(ChapterColumns.TITLE, this.title);
		values.put(ChapterColumns.SUBTITLE, this.subtitle);
		values.put(ChapterColumns.AUTHOR, this.author);
		values.put(ChapterColumns.SUMMARY, this.summary);
		values.put(ChapterColumns.IS_AUDIO, this.isAudio ? (short)1 : (short)0);
		values.put(ChapterColumns.IS_TEXT, this.isText ? (short)1 : (short)0);
		values.put(ChapterColumns.IS_PDF, this.isPdf ? (short)1 : (short)0);
		values.put(ChapterColumns.IS_ALWAYS_READ, this.isAlwaysRead ? (short)1 : (short)0);
		values.put(ChapterColumns.DURATION, this.duration);		
		// bookId is null for a chapter built from JSON, and the column then holds a null value.
		values.put(ChapterColumns.BOOK_ID, this.bookId);
		values.put(ChapterColumns.PAGES, this.pages);
		return values;
	}

	/**
	 * Hashes only bookId and position, to match equals. For bookId 1 and position 3, result
	 * becomes 31*1+1 = 32, then 31*32+3 = 995.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((bookId == null) ? 0 : bookId.hashCode());
		result = prime * result + position;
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
		Chapter other = (Chapter) obj;
		if (bookId == null) {
			if (other.bookId != null)
				return false;
		} else if (!bookId.equals(other.bookId))
			return false;
		if (position != other.position)
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Prints position then bookId, such as "3:1", or "3:null" for a chapter built from JSON.
		return String.valueOf(position) + ":" + bookId;
	}
	
}

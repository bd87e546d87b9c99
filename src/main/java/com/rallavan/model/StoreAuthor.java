/*
 * Holds one author of the store: a fixed server id and name, plus optional profile strings that
 * stay null unless filled. It is built from a JSON body or from a cursor row whose column names
 * are path-like keys. It can pass between Android components as a Parcelable. For that, the Parcel
 * constructor must read exactly the fields writeToParcel writes, in the same order, or every later
 * field would take its neighbour's value. toString gives the full name.
 */
package com.rallavan.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreAuthor implements Serializable, Parcelable {

	private static final long serialVersionUID = 3206187452893341576L;

	/**
	 * Android rebuilds Parcelable objects through a public static field named exactly CREATOR;
	 * newArray only has to return a typed array of the requested size.
	 */
	public static final Parcelable.Creator<StoreAuthor> CREATOR = new Parcelable.Creator<StoreAuthor>() {
		public StoreAuthor createFromParcel(Parcel in) {
			return new StoreAuthor(in);
		}

		public StoreAuthor[] newArray(int size) {
			return new StoreAuthor[size];
		}
	};

	private final long serverId;
	private final String name;
	/**
	 * Of the optional fields, only surname has a setter; the rest are set only by fromJson,
	 * fromXmlCursor or the Parcel constructor.
	 */
	private String surname;
	private String bio;
	private String genres;
	private String country;
	private String twitter;
	private String facebook;
	private String email;
	private String web;
	private String iconUrl;

	public StoreAuthor(long serverId, String name) {
		this.serverId = serverId;
		this.name = name;
	}

	/**
	 * Fields are read in the order writeToParcel writes them.
	 */
	private StoreAuthor(Parcel src) {
		serverId = src.readLong();
		name = src.readString();
		surname = src.readString();
		bio = src.readString();
		genres = src.readString();
		country = src.readString();
		twitter = src.readString();
		facebook = src.readString();
		email = src.readString();
		web = src.readString();
		iconUrl = src.readString();
	}

	public long getServerId() {
		return serverId;
	}

	public String getName() {
		return name;
	}

	public String getSurname() {
		return surname;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	/**
	 * Name and surname joined by a space; a missing part is left out.
	 */
	public String getFullname() {
		// An empty surname counts as missing, and so does an empty name. Traced: ("Ana", "") gives
		// "Ana"; (null, null) gives ""; (null, "Ruiz") gives "Ruiz"; ("Ana", "Ruiz") gives "Ana
		// Ruiz".
		if (surname == null || surname.length() == 0)
			return name == null ? "" : name;
		if (name == null || name.length() == 0)
			return surname;
		return name + " " + surname;
	}

	public String getBio() {
		return bio;
	}

	public String getGenres() {
		return genres;
	}

	public String getCountry() {
		return country;
	}

	public String getTwitter() {
		return twitter;
	}

	public String getFacebook() {
		return facebook;
	}

	public String getEmail() {
		return email;
	}

	public String getWeb() {
		return web;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(serverId);
		dest.writeString(name);
		dest.writeString(surname);
		dest.writeString(bio);
		dest.writeString(genres);
		dest.writeString(country);
		dest.writeString(twitter);
		dest.writeString(facebook);
		dest.writeString(email);
		dest.writeString(web);
		dest.writeString(iconUrl);
	}

	/**
	 * Reads the "author" object of the body, or the body itself when it is not wrapped. id and
	 * name are required; the other keys are optional.
	 */
	public static StoreAuthor fromJson(String json) throws JSONException {
		JSONObject body = new JSONObject(json);
		// {"author":{"id":5,"name":"Ana"}} and {"id":5,"name":"Ana"} both yield the same author.
		JSONObject jObject = body.has("author") ? body.getJSONObject("author") : body;
		// getLong and getString throw JSONException when id or name is absent, so a body without
		// them fails instead of giving a half-built author.
		StoreAuthor author = new StoreAuthor(jObject.getLong("id"), jObject.getString("name"));
		author.surname = optString(jObject, "surname");
		author.bio = optString(jObject, "bio");
		author.genres = optString(jObject, "genres");
		author.country = optString(jObject, "country");
		author.twitter = optString(jObject, "twitter");
		author.facebook = optString(jObject, "facebook");
		author.email = optString(jObject, "email");
		author.web = optString(jObject, "web");
		author.iconUrl = optString(jObject, "iconUrl");
		return author;
	}

	private static String optString(JSONObject jObject, String key) throws JSONException {
		// An absent key and an explicit JSON null both give null without calling getString.
		return jObject.has(key) && !jObject.isNull(key) ? jObject.getString(key) : null;
	}

	/**
	 * Column names are the path-like keys of lm_author; "/id" and "/name" are required, the
	 * others are read only when the projection has them.
	 */
	public static StoreAuthor fromXmlCursor(Cursor xmlCursor) {
		// getColumnIndexOrThrow throws IllegalArgumentException when "/id" or "/name" is not in
		// the projection.
		StoreAuthor author = new StoreAuthor(xmlCursor.getLong(xmlCursor.getColumnIndexOrThrow("/id")),
				xmlCursor.getString(xmlCursor.getColumnIndexOrThrow("/name")));
		author.surname = optColumn(xmlCursor, "/surname");
		author.genres = optColumn(xmlCursor, "/genres");
		author.country = optColumn(xmlCursor, "/country");
		author.twitter = optColumn(xmlCursor, "/twitter");
		author.facebook = optColumn(xmlCursor, "/facebook");
		author.email = optColumn(xmlCursor, "/email");
		author.web = optColumn(xmlCursor, "/web");
		author.iconUrl = optColumn(xmlCursor, "/iconUrl");
		author.bio = optColumn(xmlCursor, "/bio");
		return author;
	}

	private static String optColumn(Cursor xmlCursor, String column) {
		int index = xmlCursor.getColumnIndex(column);
		// getColumnIndex returns -1 for a column the projection lacks, which leaves that field
		// null.
		return index > -1 ? xmlCursor.getString(index) : null;
	}

	@Override
	public String toString() {
		return getFullname();
	}

}

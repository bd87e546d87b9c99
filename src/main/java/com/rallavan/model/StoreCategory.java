/*
 * Immutable store category holding a server id, a name and an icon URL, passed between components
 * as a Parcel. CREATOR reads a long and two strings in the order writeToParcel writes them. equals
 * and hashCode use only the name, so two categories with different server ids but the same name
 * are equal.
 */
package com.rallavan.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class StoreCategory implements Serializable, Parcelable {

	private static final long serialVersionUID = -7063433494828749364L;

	public static final Parcelable.Creator<StoreCategory> CREATOR = new Parcelable.Creator<StoreCategory>() {
		public StoreCategory createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the id is read first, then the name, then
			// the icon URL, matching writeToParcel.
			return new StoreCategory(in.readLong(), in.readString(), in.readString());
		}

		public StoreCategory[] newArray(int size) {
			return new StoreCategory[size];
		}
	};

	private final long serverId;
	private final String name;
	private final String iconURL;

	public StoreCategory(long serverId, String name, String iconURL) {
		this.serverId = serverId;
		this.name = name;
		this.iconURL = iconURL;
	}

	public long getServerId() {
		return serverId;
	}

	public String getName() {
		return name;
	}

	public String getIconURL() {
		return iconURL;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(serverId);
		dest.writeString(name);
		dest.writeString(iconURL);
	}

	/**
	 * A null name hashes to 31, the same for every nameless category.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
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
		StoreCategory other = (StoreCategory) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return name;
	}

}

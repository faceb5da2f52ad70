/*
 * Describes a subscribed feed by row id, URL, title and category id, and can be passed between
 * components as a Parcel or serialized. Equality depends only on the id.
 */
package com.valrebex;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class FeedInfo implements Typed, Serializable, Parcelable {

	private static final long serialVersionUID = 1L;

	public static final Parcelable.Creator<FeedInfo> CREATOR = new Parcelable.Creator<FeedInfo>() {
		@Override
		public FeedInfo createFromParcel(Parcel source) {
			return new FeedInfo(source);
		}

		@Override
		public FeedInfo[] newArray(int size) {
			return new FeedInfo[size];
		}
	};

	public long id;
	public String url;
	public String title;
	public long categoryId;

	public FeedInfo() {
		;
	}

	public FeedInfo(long id, String url, String title, long catId) {
		this.id = id;
		this.url = url;
		this.title = title;
		this.categoryId = catId;
	}

	/**
	 * Fields must be read in the same order writeToParcel writes them: id, url, title, categoryId.
	 */
	private FeedInfo(Parcel p) {
		this.id = p.readLong();
		this.url = p.readString();
		this.title = p.readString();
		this.categoryId = p.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Feeds are equal when their ids are.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof FeedInfo && ((FeedInfo) o).id == id;
	}

	@Override
	public int hashCode() {
		// Hashes the same id that equals compares, so feeds sharing one id collapse to a single
		// entry in hash sets and maps.
		return Long.hashCode(id);
	}

	@Override
	public int getType() {
		// 0 marks a feed, where CategoryInfo returns 1.
		return 0;
	}

	public String toString() {
		// A null title is rendered as the text "null".
		return "" + title;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(id);
		out.writeString(url);
		out.writeString(title);
		out.writeLong(categoryId);
	}
}

/*
 * A parcelable devotional entry with a title, a verse reference, the verse text, content
 * paragraphs held as a string array, and a share URL. It is filled through setters after the
 * no-argument constructor, or rebuilt from a Parcel by CREATOR using the protected constructor.
 */
package com.lorvato.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DevoEntry implements Parcelable {
    String title;
    String verse;
    String verseContent;
    String[] content;
    String share_url;

    /**
     * Leaves every field null until the setters are called.
     */
    public DevoEntry() {
    }

    /**
     * Returns the array itself, not a copy, so changes a caller makes to its elements show up in
     * this entry.
     */
    public String[] getContent() {
        return content;
    }

    public String getShare_url() {
        return share_url;
    }

    public String getTitle() {
        return title;
    }

    public String getVerse() {
        return verse;
    }

    public String getVerseContent() {
        return verseContent;
    }

    /**
     * Keeps the caller's array reference without copying it.
     */
    public void setContent(String[] content) {
        this.content = content;
    }

    public void setShare_url(String share_url) {
        this.share_url = share_url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setVerse(String verse) {
        this.verse = verse;
    }

    public void setVerseContent(String verseContent) {
        this.verseContent = verseContent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order is title, verse, verseContent, content, share_url. The parcel constructor must read in
        // the same order.
        parcel.writeString(title);
        parcel.writeString(verse);
        parcel.writeString(verseContent);
        parcel.writeStringArray(content);
        parcel.writeString(share_url);
    }

    protected DevoEntry(Parcel parcel) {
        title = parcel.readString();
        verse = parcel.readString();
        verseContent = parcel.readString();
        // createStringArray matches writeStringArray. A null array that was written comes back as
        // null, not as an empty array.
        content = parcel.createStringArray();
        share_url = parcel.readString();

    }

    /**
     * Android uses this static CREATOR to rebuild DevoEntry from a Parcel. It delegates to the
     * protected constructor.
     */
    public static final Creator<DevoEntry> CREATOR = new Creator<DevoEntry>() {
        @Override
        public DevoEntry createFromParcel(Parcel in) {
            return new DevoEntry(in);
        }

        @Override
        public DevoEntry[] newArray(int size) {
            return new DevoEntry[size];
        }
    };
}

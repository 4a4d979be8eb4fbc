/*
 * Stores one audio track as a Realm object with three kinds of data: catalog data (title, artist,
 * track number, parent Sermon), playback progress (last position, played percentage, last played
 * time) and offline data (downloaded bytes, local URL and resolution, license data and URL,
 * manifest URL). Public accessors forward to realmGet$ and realmSet$ methods, which Realm's proxy
 * overrides for managed rows; only getArtist and isOldExoMedia add logic. Duration and played
 * percentage are boxed, so null means unknown, unlike the primitive fields, which default to 0.
 */
package com.lorvato.models;

import android.text.TextUtils;

import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_lorvato_models_TrackRealmProxyInterface;

import java.util.Date;

public class Track extends RealmObject implements com_lorvato_models_TrackRealmProxyInterface {
    private String artist;
    /**
     * Primitive long, so it is 0 both when nothing was downloaded and when it was never set.
     */
    private long downloadedBytes;
    /**
     * Boxed Long where null means no duration was recorded; unboxing that null into a long throws
     * NullPointerException.
     */
    private Long duration;
    private String identifier;
    private Date lastPlayedAt;
    /**
     * Primitive int that is 0 until set, so a never-played track looks the same as one stopped at
     * the start.
     */
    private int lastPosition;
    private String licenseData;
    private String licenseUrl;
    /**
     * isOldExoMedia reads this field and treats null or empty as old.
     */
    private String localResolution;
    private String localUrl;
    private String manifestUrl;
    /**
     * Boxed Double that is null until set, so callers must check it before unboxing.
     */
    private Double playedPercentage;
    /**
     * Back-reference to the owning sermon that is set separately from that sermon's tracks list,
     * so the two can disagree if only one side is updated.
     */
    private Sermon sermon;
    private String title;
    /**
     * Holds an int, not a Track, and getTrack returns it; the value is 0 when unset.
     */
    private int track;

    public Track() {
        // Realm proxy subclasses set up their internal state here
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Replaces a null or empty stored artist with a fixed default name, so callers never get null
     * or an empty string. For example, null and "" both yield the default, while any non-empty
     * value, even one made only of spaces, is returned as stored. realmGet$artist is read twice.
     */
    public String getArtist() {
        return TextUtils.isEmpty(realmGet$artist()) ? "Jordan Example" : realmGet$artist();
    }

    public long getDownloadedBytes() {
        return realmGet$downloadedBytes();
    }

    public Long getDuration() {
        return realmGet$duration();
    }

    public String getIdentifier() {
        return realmGet$identifier();
    }

    public Date getLastPlayedAt() {
        return realmGet$lastPlayedAt();
    }

    public int getLastPosition() {
        return realmGet$lastPosition();
    }

    public String getLicenseData() {
        return realmGet$licenseData();
    }

    public String getLicenseUrl() {
        return realmGet$licenseUrl();
    }

    public String getLocalResolution() {
        return realmGet$localResolution();
    }

    public String getLocalUrl() {
        return realmGet$localUrl();
    }

    public String getManifestUrl() {
        return realmGet$manifestUrl();
    }

    public Double getPlayedPercentage() {
        return realmGet$playedPercentage();
    }

    public Sermon getSermon() {
        return realmGet$sermon();
    }

    public String getTitle() {
        return realmGet$title();
    }

    public int getTrack() {
        return realmGet$track();
    }

    /**
     * Returns true when localResolution is null or empty and false for any other string; a track
     * whose resolution was never stored gives true. The null check comes first, so isEmpty is
     * never called on null.
     */
    public boolean isOldExoMedia() {
        if (realmGet$localResolution() == null) {
            return true;
        }
        return realmGet$localResolution().isEmpty();
    }

    public void setArtist(String artist) {
        realmSet$artist(artist);
    }

    public void setDownloadedBytes(long downloadedBytes) {
        realmSet$downloadedBytes(downloadedBytes);
    }

    /**
     * Accepts null to clear the duration.
     */
    public void setDuration(Long duration) {
        realmSet$duration(duration);
    }

    public void setIdentifier(String identifier) {
        realmSet$identifier(identifier);
    }

    /**
     * On an unmanaged track the Date reference itself is stored, so later changes to the passed
     * Date show through getLastPlayedAt.
     */
    public void setLastPlayedAt(Date lastPlayedAt) {
        realmSet$lastPlayedAt(lastPlayedAt);
    }

    public void setLastPosition(int lastPosition) {
        realmSet$lastPosition(lastPosition);
    }

    public void setLicenseData(String licenseData) {
        realmSet$licenseData(licenseData);
    }

    public void setLicenseUrl(String licenseUrl) {
        realmSet$licenseUrl(licenseUrl);
    }

    public void setLocalResolution(String localResolution) {
        realmSet$localResolution(localResolution);
    }

    public void setLocalUrl(String localUrl) {
        realmSet$localUrl(localUrl);
    }

    public void setManifestUrl(String manifestUrl) {
        realmSet$manifestUrl(manifestUrl);
    }

    public void setPlayedPercentage(Double playedPercentage) {
        realmSet$playedPercentage(playedPercentage);
    }

    public void setSermon(Sermon sermon) {
        realmSet$sermon(sermon);
    }

    public void setTitle(String title) {
        realmSet$title(title);
    }

    public void setTrack(int track) {
        realmSet$track(track);
    }

    @Override
    public String realmGet$artist() {
        return this.artist;
    }

    @Override
    public long realmGet$downloadedBytes() {
        return this.downloadedBytes;
    }

    @Override
    public Long realmGet$duration() {
        return this.duration;
    }

    @Override
    public String realmGet$identifier() {
        return this.identifier;
    }

    @Override
    public Date realmGet$lastPlayedAt() {
        return this.lastPlayedAt;
    }

    @Override
    public int realmGet$lastPosition() {
        return this.lastPosition;
    }

    @Override
    public String realmGet$licenseData() {
        return this.licenseData;
    }

    @Override
    public String realmGet$licenseUrl() {
        return this.licenseUrl;
    }

    @Override
    public String realmGet$localResolution() {
        return this.localResolution;
    }

    @Override
    public String realmGet$localUrl() {
        return this.localUrl;
    }

    @Override
    public String realmGet$manifestUrl() {
        return this.manifestUrl;
    }

    @Override
    public Double realmGet$playedPercentage() {
        return this.playedPercentage;
    }

    @Override
    public Sermon realmGet$sermon() {
        return this.sermon;
    }

    @Override
    public String realmGet$title() {
        return this.title;
    }

    @Override
    public int realmGet$track() {
        return this.track;
    }

    @Override
    public void realmSet$artist(String artist) {
        this.artist = artist;
    }

    @Override
    public void realmSet$downloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    @Override
    public void realmSet$duration(Long durationValue) {
        this.duration = durationValue;
    }

    @Override
    public void realmSet$identifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public void realmSet$lastPlayedAt(Date date) {
        this.lastPlayedAt = date;
    }

    @Override
    public void realmSet$lastPosition(int lastPosition) {
        this.lastPosition = lastPosition;
    }

    @Override
    public void realmSet$licenseData(String licenseData) {
        this.licenseData = licenseData;
    }

    @Override
    public void realmSet$licenseUrl(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }

    @Override
    public void realmSet$localResolution(String localResolution) {
        this.localResolution = localResolution;
    }

    @Override
    public void realmSet$localUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    @Override
    public void realmSet$manifestUrl(String manifestUrl) {
        this.manifestUrl = manifestUrl;
    }

    @Override
    public void realmSet$playedPercentage(Double percentage) {
        this.playedPercentage = percentage;
    }

    @Override
    public void realmSet$sermon(Sermon sermon) {
        this.sermon = sermon;
    }

    @Override
    public void realmSet$title(String title) {
        this.title = title;
    }

    @Override
    public void realmSet$track(int track) {
        this.track = track;
    }
}

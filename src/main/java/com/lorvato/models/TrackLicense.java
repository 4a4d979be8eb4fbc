package com.lorvato.models;

import io.realm.b0;
import io.realm.internal.l;
import io.realm.q0;

/**
 * This pairs an offlineAssetKeyId with a trackIdentifier. Nothing here enforces that a
 * trackIdentifier is unique, so two rows may hold the same one.
 */
public class TrackLicense extends b0 implements q0 {
    private String offlineAssetKeyId;
    private String trackIdentifier;

    public TrackLicense() {
        // Realm proxy subclasses set up their internal state here
        if (this instanceof l) {
            ((l) this).a();
        }
    }

    /**
     * This may be null until set; no default is supplied.
     */
    public String getOfflineAssetKeyId() {
        return realmGet$offlineAssetKeyId();
    }

    public String getTrackIdentifier() {
        return realmGet$trackIdentifier();
    }

    public void setOfflineAssetKeyId(String offlineAssetKeyId) {
        realmSet$offlineAssetKeyId(offlineAssetKeyId);
    }

    public void setTrackIdentifier(String trackIdentifier) {
        realmSet$trackIdentifier(trackIdentifier);
    }

    /**
     * Accessors are overrides of the implemented interface and are the only code touching these
     * fields.
     */
    @Override
    public String realmGet$offlineAssetKeyId() {
        return this.offlineAssetKeyId;
    }

    @Override
    public String realmGet$trackIdentifier() {
        return this.trackIdentifier;
    }

    @Override
    public void realmSet$offlineAssetKeyId(String str) {
        this.offlineAssetKeyId = str;
    }

    @Override
    public void realmSet$trackIdentifier(String str) {
        this.trackIdentifier = str;
    }
}

package com.lorvato.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;
import io.realm.com_lorvato_models_TrackLicenseRealmProxyInterface;

/**
 * This pairs an offlineAssetKeyId with a trackIdentifier. trackIdentifier is the primary key, as
 * the version-0 step of Migration makes it, so each trackIdentifier has at most one row.
 */
public class TrackLicense extends RealmObject implements com_lorvato_models_TrackLicenseRealmProxyInterface {
    private String offlineAssetKeyId;
    @PrimaryKey
    private String trackIdentifier;

    public TrackLicense() {
        // Realm proxy subclasses set up their internal state here
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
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
    public void realmSet$offlineAssetKeyId(String offlineAssetKeyId) {
        this.offlineAssetKeyId = offlineAssetKeyId;
    }

    @Override
    public void realmSet$trackIdentifier(String trackIdentifier) {
        this.trackIdentifier = trackIdentifier;
    }
}

/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

import com.lorvato.models.Sermon;

import java.util.Date;

public interface com_lorvato_models_TrackRealmProxyInterface {
    String realmGet$artist();
    void realmSet$artist(String value);

    long realmGet$downloadedBytes();
    void realmSet$downloadedBytes(long value);

    Long realmGet$duration();
    void realmSet$duration(Long value);

    String realmGet$identifier();
    void realmSet$identifier(String value);

    Date realmGet$lastPlayedAt();
    void realmSet$lastPlayedAt(Date value);

    int realmGet$lastPosition();
    void realmSet$lastPosition(int value);

    String realmGet$licenseData();
    void realmSet$licenseData(String value);

    String realmGet$licenseUrl();
    void realmSet$licenseUrl(String value);

    String realmGet$localResolution();
    void realmSet$localResolution(String value);

    String realmGet$localUrl();
    void realmSet$localUrl(String value);

    String realmGet$manifestUrl();
    void realmSet$manifestUrl(String value);

    Double realmGet$playedPercentage();
    void realmSet$playedPercentage(Double value);

    Sermon realmGet$sermon();
    void realmSet$sermon(Sermon value);

    String realmGet$title();
    void realmSet$title(String value);

    int realmGet$track();
    void realmSet$track(int value);
}

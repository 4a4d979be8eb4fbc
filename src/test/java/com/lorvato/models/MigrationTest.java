/*
 * Checks that Migration upgrades a Realm file from schema version 0 to 8. version0 builds the old
 * classes by hand through a DynamicRealm and stores one Track. Reopening the file at version 8
 * then runs the migration, and the test checks the new classes, fields and nullability through the
 * schema object taken earlier. The second test adds Product before migrating, which changes which
 * later classes appear.
 */
package com.lorvato.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmSchema;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    /**
     * Each configuration names its own file and attaches Migration, so opening an existing file
     * with a higher schemaVersion runs the migration on it.
     */
    private static RealmConfiguration config(String name, long version) {
        return new RealmConfiguration.Builder().name(name).schemaVersion(version).migration(new Migration()).build();
    }

    /** A store as the first app version left it: Sermon, Track, StoreBanner, ProductVisual, one track. */
    private static RealmSchema version0(String name) {
        // The DynamicRealm is left open, and the tests read the migrated classes through this same
        // schema object.
        RealmSchema schema = DynamicRealm.getInstance(config(name, 0)).getSchema();
        schema.create("ProductVisual").addField("id", int.class);
        schema.create("Sermon").addField("title", String.class).addField("productIdentifier", String.class);
        schema.create("StoreBanner").addField("id", int.class);
        schema.create("Track").addField("identifier", String.class).addField("title", String.class);
        // A typed Realm at version 0 on the same file stores a Track with only identifier "t1"
        // set; its other fields keep their defaults.
        Realm realm = Realm.getInstance(config(name, 0));
        realm.beginTransaction();
        Track track = new Track();
        track.setIdentifier("t1");
        realm.copyToRealm(track);
        realm.commitTransaction();
        realm.close();
        return schema;
    }

    @Test
    public void migratesFromZeroToEight() {
        RealmSchema schema = version0("v0.realm");

        // Opening the same file at version 8 runs Migration. This realm stays open until the
        // stored track has been read.
        Realm realm = Realm.getInstance(config("v0.realm", 8));

        assertTrue(schema.get("Product").hasField("visuals"));
        assertTrue(schema.get("StoreBanner").hasField("product"));
        assertTrue(schema.get("TrackLicense").hasField("trackIdentifier"));
        for (String field : new String[]{"playedPercentage", "lastPlayedAt", "duration", "localResolution", "downloadedBytes", "artist"}) {
            assertTrue(field, schema.get("Track").hasField(field));
        }
        // After migration lastPlayedAt may be null, but downloadedBytes may not.
        assertTrue(schema.get("Track").isNullable("lastPlayedAt"));
        assertFalse(schema.get("Track").isNullable("downloadedBytes"));
        assertTrue(schema.get("Sermon").hasField("associatedSku"));
        assertTrue(schema.get("PointTransaction").hasField("createdAt"));
        assertTrue(schema.get("GoogleSkuPayload").hasField("payload"));
        // The stored track went through the transforms of version 0 and 2
        Track track = realm.where(Track.class).equalTo("identifier", "t1").findFirst();
        // The stored track never set these fields, so the values 0.0 and 0 come from the
        // migration.
        assertEquals(Double.valueOf(0.0), track.getPlayedPercentage());
        assertEquals(Long.valueOf(0L), track.getDuration());
        realm.close();
    }

    @Test
    public void storeThatHasProductStillGetsTheLaterSteps() {
        RealmSchema schema = version0("with-product.realm");
        // Product is created with a primary-key id and a publishedDate before migrating.
        schema.create("Product").addField("id", int.class, FieldAttribute.PRIMARY_KEY).addField("publishedDate", Date.class);

        Realm.getInstance(config("with-product.realm", 8)).close();

        // Because Product already existed, TrackLicense is never created. The Track, Sermon,
        // PointTransaction and GoogleSkuPayload changes are still applied.
        assertFalse(schema.contains("TrackLicense"));
        assertTrue(schema.get("Track").hasField("duration"));
        assertTrue(schema.get("Sermon").hasField("associatedSku"));
        assertTrue(schema.contains("PointTransaction"));
        assertTrue(schema.contains("GoogleSkuPayload"));
    }
}

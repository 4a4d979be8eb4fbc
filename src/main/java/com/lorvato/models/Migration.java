package com.lorvato.models;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

/**
 * Steps run in order. Each matching block raises oldVersion by one, so a version-0 database passes
 * through every later block in the same call. A block that drops its increment skips all the
 * blocks after it.
 */
public class Migration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.g();

        /*
            version 0
         */
        if (oldVersion == 0) {
            // When this check passes, the method returns from migrate at once, and no later
            // version block runs in this call.
            if (schema.a("Product")) return;

            schema.b("Product")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("publishedDate", Date.class)
                    .addField("title", String.class)
                    .addField("description", String.class)
                    .addField("wideImageUrl", String.class)
                    .addField("imageUrl", String.class)
                    .addField("shareUrl", String.class)
                    .addField("youtubeId", String.class)
                    .a("skus", schema.c("Sermon"))
                    .a("visuals", schema.c("ProductVisual"));

            schema.c("Sermon")
                    .addField("type", String.class)
                    .addField("wideImageUrl", String.class)
                    .addField("freeSermonExpiryDate", Date.class);

            // transform visits every Sermon object already stored, so it touches only rows that
            // existed before these fields were added.
            schema.c("Sermon")
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.a("type", "audio-sermon");
                            obj.a("wideImageUrl", "");
                        }
                    });

            schema.c("StoreBanner")
                    .b("product", schema.c("Product"));

            schema.b("StreamingSession")
                    .addField("streamingSessionId", String.class);

            schema.c("Track")
                    .addField("playedPercentage", Double.class)
                    .addField("manifestUrl", String.class)
                    .addField("licenseUrl", String.class)
                    .addField("licenseData", String.class);

            // Double is boxed and therefore nullable in Realm. This pass visits each existing
            // Track after the field is added.
            schema.c("Track").transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.a("playedPercentage", 0.0);
                }
            });

            schema.b("TrackLicense")
                    .addField("trackIdentifier", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("offlineAssetKeyId", String.class);

            oldVersion++;
        }

        /*
            version 1
         */
        if (oldVersion == 1) {
            if (!schema.c("Track").a("lastPlayedAt")) {
                schema.c("Track")
                        .addField("lastPlayedAt", Date.class);
            }
            if (!schema.c("Track").b("lastPlayedAt")) {
                schema.c("Track").a("lastPlayedAt", true);
            }

            oldVersion++;
        }

        /*
            version 2
         */
        if (oldVersion == 2) {
            if (!schema.c("Track").a("duration")) {
                schema.c("Track")
                        .addField("duration", Long.class);

                // Sits inside the same branch as addField, so it runs only when duration is added
                // in this call.
                schema.c("Track").transform(new RealmObjectSchema.Function() {
                    @Override
                    public void apply(DynamicRealmObject obj) {
                        obj.a("duration", 0L);
                    }
                });
            }

            oldVersion++;
        }

        /*
            version 3
         */
        if (oldVersion == 3) {
            // Must match the PointTransaction model: an int id as primary key and an indexed
            // createdAt.
            schema.b("PointTransaction")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("type", String.class)
                    .addField("credits", int.class)
                    .addField("product", String.class)
                    .addField("isHeader", boolean.class)
                    .addField("createdAt", Date.class, FieldAttribute.INDEXED);

            oldVersion++;
        }

        /*
            version 4
         */
        if (oldVersion == 4) {
            if (!schema.c("Track").a("localResolution")) {
                schema.c("Track")
                        .addField("localResolution", String.class);
            }
            if (!schema.c("Track").a("downloadedBytes")) {
                // A primitive long makes the field required in Realm, so existing rows read 0
                // rather than null.
                schema.c("Track")
                        .addField("downloadedBytes", long.class);
            }

            oldVersion++;
        }

        /*
            version 5
         */
        if (oldVersion == 5) {
            if (!schema.c("Track").a("artist")) {
                schema.c("Track").addField("artist", String.class);
            }

            oldVersion++;
        }

        /*
            version 6
         */
        if (oldVersion == 6) {
            if (!schema.c("Sermon").a("associatedSku")) {
                schema.c("Sermon").addField("associatedSku", String.class);
            }
            oldVersion++;
        }

        /*
            version 7
         */
        if (oldVersion == 7) {
            // Like the version-0 step, this returns from migrate instead of moving on. As the last
            // step, it skips no later block.
            if (schema.a("GoogleSkuPayload")) return;

            // Matches GoogleSkuPayload, whose String id is filled with a random UUID by its
            // constructor.
            schema.b("GoogleSkuPayload")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("sku", String.class)
                    .addField("payload", String.class)
                    .addField("createdAt", Date.class);

            oldVersion++;
        }
    }
}

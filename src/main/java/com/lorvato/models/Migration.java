/*
 * Upgrades a Realm file's schema one version at a time, from 0 up to 8. Each block is a plain if
 * on oldVersion and ends with oldVersion++, so a file starting at version 3 runs the version 3, 4,
 * 5, 6 and 7 blocks in that order. newVersion is only passed on through the recursive call and
 * never limits how far the blocks go. Most blocks first check for the field or class, so a file
 * that already has the change skips that step.
 */
package com.lorvato.models;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

public class Migration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();

        /*
            version 0
         */
        if (oldVersion == 0) {
            // A file that already has Product skips only the version-0 changes and carries on
            // with the version-1 and later blocks.
            if (schema.contains("Product")) { migrate(realm, 1, newVersion); return; }

            // Product links its skus list to the existing Sermon class and its visuals to
            // ProductVisual. Both classes must already be in the schema, or schema.get returns
            // nothing to link to.
            schema.create("Product")
                    .addField("id", int.class, FieldAttribute.PRIMARY_KEY)
                    .addField("publishedDate", Date.class)
                    .addField("title", String.class)
                    .addField("description", String.class)
                    .addField("wideImageUrl", String.class)
                    .addField("imageUrl", String.class)
                    .addField("shareUrl", String.class)
                    .addField("youtubeId", String.class)
                    .addRealmListField("skus", schema.get("Sermon"))
                    .addRealmListField("visuals", schema.get("ProductVisual"));

            // Adds three Sermon columns. Only type and wideImageUrl are filled in by the transform
            // below; freeSermonExpiryDate is left empty on existing rows.
            schema.get("Sermon")
                    .addField("type", String.class)
                    .addField("wideImageUrl", String.class)
                    .addField("freeSermonExpiryDate", Date.class);

            // Runs over every existing Sermon row. It marks each row as an audio sermon and gives
            // it an empty wide image URL instead of leaving the new columns empty.
            schema.get("Sermon")
                    .transform(new RealmObjectSchema.Function() {
                        @Override
                        public void apply(DynamicRealmObject obj) {
                            obj.set("type", "audio-sermon");
                            obj.set("wideImageUrl", "");
                        }
                    });

            // Gives StoreBanner a single link to Product. This has to come after Product is
            // created a few steps earlier.
            schema.get("StoreBanner")
                    .addRealmObjectField("product", schema.get("Product"));

            schema.create("StreamingSession")
                    .addField("streamingSessionId", String.class);

            // playedPercentage is a boxed Double, so existing rows would otherwise hold null. The
            // transform below sets them to 0.0.
            schema.get("Track")
                    .addField("playedPercentage", Double.class)
                    .addField("manifestUrl", String.class)
                    .addField("licenseUrl", String.class)
                    .addField("licenseData", String.class);

            schema.get("Track").transform(new RealmObjectSchema.Function() {
                @Override
                public void apply(DynamicRealmObject obj) {
                    obj.set("playedPercentage", 0.0);
                }
            });

            // TrackLicense is keyed by its string track identifier, so each track has at most one
            // stored license row.
            schema.create("TrackLicense")
                    .addField("trackIdentifier", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("offlineAssetKeyId", String.class);

            // Moves on to the next block within the same call. Without this increment, the
            // version-1 block would not run for files that start at version 0.
            oldVersion++;
        }

        /*
            version 1
         */
        if (oldVersion == 1) {
            // Adds lastPlayedAt only if it is missing, and then makes sure it allows null, so rows
            // that were never played can have no date.
            if (!schema.get("Track").hasField("lastPlayedAt")) {
                schema.get("Track")
                        .addField("lastPlayedAt", Date.class);
            }
            if (!schema.get("Track").isNullable("lastPlayedAt")) {
                schema.get("Track").setNullable("lastPlayedAt", true);
            }

            oldVersion++;
        }

        /*
            version 2
         */
        if (oldVersion == 2) {
            // The transform runs only when the column is newly added. It fills a boxed Long column
            // with 0 instead of null for existing tracks.
            if (!schema.get("Track").hasField("duration")) {
                schema.get("Track")
                        .addField("duration", Long.class);

                schema.get("Track").transform(new RealmObjectSchema.Function() {
                    @Override
                    public void apply(DynamicRealmObject obj) {
                        obj.set("duration", 0L);
                    }
                });
            }

            oldVersion++;
        }

        /*
            version 3
         */
        if (oldVersion == 3) {
            // This block does not check whether the class already exists. Its fields and the index
            // on createdAt match the PointTransaction model.
            schema.create("PointTransaction")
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
            // downloadedBytes uses primitive long, so the column is required and existing rows get
            // 0. localResolution is a nullable String.
            if (!schema.get("Track").hasField("localResolution")) {
                schema.get("Track")
                        .addField("localResolution", String.class);
            }
            if (!schema.get("Track").hasField("downloadedBytes")) {
                schema.get("Track")
                        .addField("downloadedBytes", long.class);
            }

            oldVersion++;
        }

        /*
            version 5
         */
        if (oldVersion == 5) {
            if (!schema.get("Track").hasField("artist")) {
                schema.get("Track").addField("artist", String.class);
            }

            oldVersion++;
        }

        /*
            version 6
         */
        if (oldVersion == 6) {
            // associatedSku is added to Sermon as a nullable string, with no default value written
            // to existing rows.
            if (!schema.get("Sermon").hasField("associatedSku")) {
                schema.get("Sermon").addField("associatedSku", String.class);
            }
            oldVersion++;
        }

        /*
            version 7
         */
        if (oldVersion == 7) {
            // This returns from migrate instead of moving on. As the last step, it skips no later
            // block.
            if (schema.contains("GoogleSkuPayload")) return;

            // The fields and the string primary key match the GoogleSkuPayload model. After this
            // block, oldVersion becomes 8.
            schema.create("GoogleSkuPayload")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("sku", String.class)
                    .addField("payload", String.class)
                    .addField("createdAt", Date.class);

            oldVersion++;
        }
    }
}

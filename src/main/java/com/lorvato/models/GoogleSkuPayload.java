/*
 * A Realm record that ties a SKU string to a payload string and a creation date, keyed by a random
 * UUID string. Public accessors go through the realmGet$ and realmSet$ methods of the proxy
 * interface. Its fields and primary key are the same as the GoogleSkuPayload table that Migration
 * creates in its version-7 block.
 */
package com.lorvato.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_lorvato_models_GoogleSkuPayloadRealmProxyInterface;

import java.util.Date;
import java.util.UUID;

public class GoogleSkuPayload extends RealmObject implements com_lorvato_models_GoogleSkuPayloadRealmProxyInterface {
    /**
     * The primary key is a string so that it can hold the UUID assigned in the constructor.
     */
    @PrimaryKey
    private String id;

    private String sku;
    private String payload;
    /**
     * Nothing sets this field automatically; it stays null until setCreatedAt is called.
     */
    private Date createdAt;

    /**
     * Gives each new instance a fresh random UUID as its primary key, so separately constructed
     * payloads do not share an id. No public setter exists for id.
     */
    public GoogleSkuPayload() {
        realmSet$id(UUID.randomUUID().toString());
    }

    public Date getCreatedAt() {
        return realmGet$createdAt();
    }

    public String getPayload() {
        return realmGet$payload();
    }

    public String getSku() {
        return realmGet$sku();
    }

    public void setCreatedAt(Date createdAt) {
        realmSet$createdAt(createdAt);
    }

    public void setPayload(String payload) {
        realmSet$payload(payload);
    }

    public void setSku(String sku) {
        realmSet$sku(sku);
    }

    @Override
    public Date realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$payload() {
        return payload;
    }

    @Override
    public String realmGet$sku() {
        return sku;
    }

    @Override
    public void realmSet$createdAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$payload(String payload) {
        this.payload = payload;
    }

    @Override
    public void realmSet$sku(String sku) {
        this.sku = sku;
    }
}

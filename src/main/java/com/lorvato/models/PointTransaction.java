/*
 * A Realm record of a points transaction: an id primary key, type, credit amount, product string,
 * a header flag and an indexed creation date. The public accessors go through the realmGet$ and
 * realmSet$ methods of the proxy interface, which read and write the plain fields here. The fields
 * and the index match the PointTransaction table that Migration creates in its version-3 block.
 */
package com.lorvato.models;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.com_lorvato_models_PointTransactionRealmProxyInterface;

import java.util.Date;

public class PointTransaction extends RealmObject implements com_lorvato_models_PointTransactionRealmProxyInterface {
    /**
     * Realm keeps id unique within the PointTransaction table.
     */
    @PrimaryKey
    private int id;

    private String type;
    private int credits;
    private String product;
    /**
     * The Realm field is named isHeader. The public pair is isHeader() and setHeader(), while the
     * proxy methods use realmGet$isHeader and realmSet$isHeader.
     */
    private boolean isHeader;

    /**
     * Indexed in the same way as FieldAttribute.INDEXED in the version-3 migration block, which
     * speeds up queries and sorts on createdAt.
     */
    @Index
    private Date createdAt;

    /**
     * Realm needs this public no-argument constructor. Primitive fields start at 0 or false and
     * the others at null.
     */
    public PointTransaction() {
    }

    public Date getCreatedAt() {
        return realmGet$createdAt();
    }

    public int getCredits() {
        return realmGet$credits();
    }

    public int getId() {
        return realmGet$id();
    }

    public String getProduct() {
        return realmGet$product();
    }

    public String getType() {
        return realmGet$type();
    }

    public boolean isHeader() {
        return realmGet$isHeader();
    }

    public void setCreatedAt(Date createdAt) {
        realmSet$createdAt(createdAt);
    }

    public void setCredits(int credits) {
        realmSet$credits(credits);
    }

    /**
     * Sets the isHeader field through realmSet$isHeader, even though the method name drops the
     * "is".
     */
    public void setHeader(boolean header) {
        realmSet$isHeader(header);
    }

    public void setId(int id) {
        realmSet$id(id);
    }

    public void setProduct(String product) {
        realmSet$product(product);
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    /**
     * These overrides implement the proxy interface. The public accessors above call them rather
     * than reading or writing the fields directly.
     */
    @Override
    public Date realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public int realmGet$credits() {
        return credits;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public boolean realmGet$isHeader() {
        return isHeader;
    }

    @Override
    public String realmGet$product() {
        return product;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$createdAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public void realmSet$credits(int credits) {
        this.credits = credits;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$isHeader(boolean isHeader) {
        this.isHeader = isHeader;
    }

    @Override
    public void realmSet$product(String product) {
        this.product = product;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }
}

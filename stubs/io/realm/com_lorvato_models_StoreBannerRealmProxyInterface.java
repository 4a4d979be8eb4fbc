/*
 * Stand-in for Realm's native database, written in memory for this build.
 */
package io.realm;

import com.lorvato.models.Product;
import com.lorvato.models.Sermon;

public interface com_lorvato_models_StoreBannerRealmProxyInterface {
    int realmGet$id();
    void realmSet$id(int value);

    String realmGet$imageUrl();
    void realmSet$imageUrl(String value);

    String realmGet$linkUrl();
    void realmSet$linkUrl(String value);

    Product realmGet$product();
    void realmSet$product(Product value);

    Sermon realmGet$sermon();
    void realmSet$sermon(Sermon value);

    int realmGet$sortOrder();
    void realmSet$sortOrder(int value);
}

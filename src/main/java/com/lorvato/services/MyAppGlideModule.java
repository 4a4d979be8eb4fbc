/*
 * Sets Glide's image caches for the app: a 20 MB least-recently-used memory cache for decoded
 * resources and a 100 MB disk cache in the app's internal cache directory, applied after the
 * default options.
 */
package com.lorvato.services;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;

public final class MyAppGlideModule extends AppGlideModule {

  // Increase the in-memory cache and the disk cache sizes.
  @Override
  public void applyOptions(Context context, GlideBuilder builder) {
    super.applyOptions(context, builder);
    int memoryCacheSizeBytes = 1024 * 1024 * 20; // 20mb
    // 1024 * 1024 * 20 = 20,971,520 bytes in all.
    builder.setMemoryCache(new LruResourceCache(memoryCacheSizeBytes));
    int diskCacheSizeBytes = 1024 * 1024 * 100; // 100 MB
    builder.setDiskCache(new com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory(context, diskCacheSizeBytes));
  }

}

package com.lorvato.services;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * The app's entry point for loading remote images into views, in Glide's shape:
 * {@code ImageLoader.with(context).load(url).placeholder(resId).into(imageView)}. Loads are tied to
 * the context's lifecycle (an activity's loads stop with it), are cached by Glide, and a new load
 * into a view cancels the one still running for it.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}

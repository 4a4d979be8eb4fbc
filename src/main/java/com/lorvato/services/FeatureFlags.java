package com.lorvato.services;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

/**
 * What the application offers the activities and services: its Cast context and session, and
 * whether a feature is enabled.
 */
public interface FeatureFlags {
    /** Null where Cast is not available. */
    CastContext getCastContext();

    /** The current Cast session, or null. */
    CastSession getCastSession();

    boolean isEnabled(int feature);
}

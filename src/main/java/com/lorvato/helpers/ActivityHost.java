package com.lorvato.helpers;

/**
 * Marks the activity that hosts the app's main screens (DrawerActivity): the React Native root
 * views and the native screens opened in its content container.
 */
public interface ActivityHost {
}

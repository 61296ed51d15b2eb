/*
 * Shared keys for the widget: the custom broadcast actions handled in BaseWidget.onReceive, the
 * extra key for the shown filename, a content URI and logging flags.
 */
package com.elneria.photogallerywidget;

import android.net.Uri;

public class Constants {
    
    // Globals
    public final static boolean LOGV = false;
    public final static boolean LOGD = false;
    
    public static final String DIRECTORY_KEY = "directory";
    
    /**
     * These four actions are matched by equals() in BaseWidget.onReceive, so the strings must stay
     * identical wherever intents are built.
     */
    static final String ACTION_SHOW_CONFIG_WIDGET = "com.elneria.photogallerywidget.SHOW_CONFIG_WIDGET";
    static final String ACTION_BAN_ITEM = "com.elneria.photogallerywidget.BAN_ITEM";
    static final String ACTION_CANCEL = "com.elneria.photogallerywidget.CANCEL";
    static final String ACTION_SKIP_ITEM = "com.elneria.photogallerywidget.SKIP_ITEM";
    
    public static final Uri CONTENT_URI = Uri.parse("content://com.elneria.photogallerywidget/appwidgets");
    
    static final String CURRENT_FILENAME_KEY = "currentFilename";
}

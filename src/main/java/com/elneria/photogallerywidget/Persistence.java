/*
 * Wraps the default SharedPreferences in a lazily created singleton that stores widget settings.
 * Per-widget values use a key prefix followed by the appWidgetId, so id 7's interval is
 * "intervalValue7". Global values use bare keys: the banned list, the previous directory and the
 * picture types. Each setter commits synchronously, and removeWidgetConfig clears one widget's
 * keys when BaseWidget sees it deleted.
 */
package com.elneria.photogallerywidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class Persistence {
    
    private static final String TAG = "Persistence";
    
    /**
     * Created on the first getInstance call; any Context passed on later calls is ignored.
     */
    private static Persistence INSTANCE;
    
    /**
     * Interval type codes stored under the intervalType keys; getSecondsDelta turns them into a
     * seconds multiplier.
     */
    public static final int INTERVAL_MINUTES = 0;
    public static final int INTERVAL_HOURS = 1;
    public static final int INTERVAL_SECONDS = 2;
    
    /**
     * The banned list is a count under bannedFilenameSize plus entries bannedFilename0 to
     * bannedFilename(count-1).
     */
    private static final String BANNED_FILENAME_SIZE_KEY = "bannedFilenameSize";
    private static final String BANNED_FILENAME_PREFIX_KEY = "bannedFilename";
    private static final String INTERVAL_VALUE_PREFIX_KEY = "intervalValue";
    private static final String INTERVAL_TYPE_PREFIX_KEY = "intervalType";
    private static final String PHOTO_DIRECTORY_KEY = "photoDirectory";
    private static final String PREVIOUS_PHOTO_DIRECTORY_KEY = "previousPhotoDirectory";
    private static final String IS_RECURSIVE_KEY = "isRecursive";
    private static final String PICTURE_FILE_TYPES_KEY = "pictureFileTypes";
    private static final String IS_CONFIGURED_KEY = "isConfigured";
    private static final String SHOW_BORDER_KEY = "showBorder";
    
    /**
     * Default of 30 minutes, used only when neither the per-widget key nor the bare global key is
     * set.
     */
    private static final int DEFAULT_INTERVAL_VALUE = 30;
    private static final int DEFAULT_INTERVAL_TYPE = INTERVAL_MINUTES;
    
    private SharedPreferences mGeneralPreferences;
    
    public static Persistence getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new Persistence(context);
        }
        return INSTANCE;
    }
    
    private Persistence(Context context) {
        mGeneralPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the entries in index order; an index with no stored string gives a null element.
     */
    public String[] getBannedFilenames() {

        final LinkedList<String> bannedFilenames = new LinkedList<String>();
        final int filenameCount = getBannedFilenameSize();
        for (int i = 0; i < filenameCount; i++) {
            final String bannedName = mGeneralPreferences.getString(BANNED_FILENAME_PREFIX_KEY + i, null);
            bannedFilenames.add(bannedName);
        }
        return bannedFilenames.toArray(new String[bannedFilenames.size()]);
    }

    public boolean containsBannedFile(String filename) {
        
        final int filenameCount = getBannedFilenameSize();
        for (int i = 0; i < filenameCount; i++) {
            final String bannedName = mGeneralPreferences.getString(BANNED_FILENAME_PREFIX_KEY + i, null);
            // equals is called on the argument, so a banned entry that is null never matches.
            if (filename.equals(bannedName)) {
                return true;
            }
        }
        return false;
    }

    private int getBannedFilenameSize() {
        return mGeneralPreferences.getInt(BANNED_FILENAME_SIZE_KEY, 0);
    }

    /**
     * Appends at index = current count and raises the count in the same commit. Example: with
     * count 2 the file goes to bannedFilename2 and the count becomes 3. Duplicates are not checked
     * here; BaseWidget.banFile checks first.
     */
    public void addBannedFile(String filename) {
        final int newIndex = getBannedFilenameSize();
        final SharedPreferences.Editor editor = mGeneralPreferences.edit();
        editor.putString(BANNED_FILENAME_PREFIX_KEY + newIndex, filename);
        editor.putInt(BANNED_FILENAME_SIZE_KEY, newIndex + 1);
        editor.commit();
    }

    /**
     * Overwrites indices 0 to size-1 and sets the count. Shrinking a list of 5 to 2 leaves
     * bannedFilename2 to bannedFilename4 stored, but they are never read because reads stop at the
     * count.
     */
    public void setBannedFiles(List<String> filenames) {
        final SharedPreferences.Editor editor = mGeneralPreferences.edit();
        for (int i = 0; i < filenames.size(); i++) {
            editor.putString(BANNED_FILENAME_PREFIX_KEY + i, filenames.get(i));
        }
        editor.putInt(BANNED_FILENAME_SIZE_KEY, filenames.size());
        editor.commit();
    }
    
    /**
     * Takes into account the interval and interval specification and returns a delta to the current time in seconds.
     */
    public int getSecondsDelta(int appWidgetId) {
        
        // Example: value 30 with INTERVAL_MINUTES gives 1800; value 2 with INTERVAL_HOURS gives
        // 7200; an unknown type code gives 0.
        int intervalValue = getIntervalValue(appWidgetId);
        
        switch (getIntervalType(appWidgetId)) {
            case Persistence.INTERVAL_HOURS:
                // Hours
                intervalValue = intervalValue * 60 * 60;
                break;

            case Persistence.INTERVAL_MINUTES:
                // Minutes
                intervalValue = intervalValue * 60;
                break;

            case Persistence.INTERVAL_SECONDS:
                // Seconds
                break;

            default:
                // Unrecognized
                intervalValue = 0;
                break;
        }
            
        return intervalValue;
    }
    
    public int getIntervalValue(int appWidgetId) {
        
        // The lookup is two-level: the bare "intervalValue" key acts as a global fallback, then
        // the per-widget key overrides it.
        final int defaultValue = mGeneralPreferences.getInt(INTERVAL_VALUE_PREFIX_KEY, DEFAULT_INTERVAL_VALUE);
        return mGeneralPreferences.getInt(INTERVAL_VALUE_PREFIX_KEY + appWidgetId, defaultValue);
    }
    
    public int getIntervalType(int appWidgetId) {

        // Same two-level fallback as getIntervalValue, ending at INTERVAL_MINUTES.
        final int defaultValue = mGeneralPreferences.getInt(INTERVAL_TYPE_PREFIX_KEY, DEFAULT_INTERVAL_TYPE);
        return mGeneralPreferences.getInt(INTERVAL_TYPE_PREFIX_KEY + appWidgetId, defaultValue);
    }

    public void setInterval(int appWidgetId, int intervalValue, int intervalType) {
        final SharedPreferences.Editor editor = mGeneralPreferences.edit();
        editor.putInt(INTERVAL_VALUE_PREFIX_KEY + appWidgetId, intervalValue);
        editor.putInt(INTERVAL_TYPE_PREFIX_KEY + appWidgetId, intervalType);
        // Value and type go into one commit, so a reader never sees a new value paired with the
        // old type.
        editor.commit();
    }

    public boolean isConfigured(int appWidgetId) {
        // False until setConfigured runs; BaseWidget.repaintViaService skips any widget still
        // unconfigured.
        return mGeneralPreferences.getBoolean(IS_CONFIGURED_KEY + appWidgetId, false);
    }
    
    public void setConfigured(int appWidgetId) {
        final SharedPreferences.Editor editor = mGeneralPreferences.edit();
        editor.putBoolean(IS_CONFIGURED_KEY + appWidgetId, true);
        editor.commit();
    }

    /**
     * Only per-widget keys are removed. The banned list, picture types and previous directory are
     * global and survive the removal.
     */
    public void removeWidgetConfig(int appWidgetId) {
        // Delete relevant persistence
        final SharedPreferences.Editor editor = mGeneralPreferences.edit();
        editor.remove(IS_CONFIGURED_KEY + appWidgetId);
        editor.remove(INTERVAL_VALUE_PREFIX_KEY + appWidgetId);
        editor.remove(INTERVAL_TYPE_PREFIX_KEY + appWidgetId);
        editor.remove(PHOTO_DIRECTORY_KEY + appWidgetId);
        editor.remove(IS_RECURSIVE_KEY + appWidgetId);
        editor.remove(SHOW_BORDER_KEY + appWidgetId);
        editor.commit();
        Log.i(TAG, "removed config for widget: " + appWidgetId);
    }
    
    public String getSavedPhotoOrDirectory(int appWidgetId) {
        // Holds either a single photo path or a directory path; BaseWidget tells them apart with
        // FileOperations.isDirectory.
        return mGeneralPreferences.getString(PHOTO_DIRECTORY_KEY + appWidgetId, null);
    }
    
    public void setPhotoOrDirectory(int appWidgetId, String photoOrDirectory) {
        final SharedPreferences.Editor editor = mGeneralPreferences.edit();
        editor.putString(PHOTO_DIRECTORY_KEY + appWidgetId, photoOrDirectory);

        // Record the directory if it's a directory
        if (FileOperations.isDirectory(photoOrDirectory)) {
            // Only directories are remembered globally, so a single chosen photo never replaces
            // the last directory used.
            editor.putString(PREVIOUS_PHOTO_DIRECTORY_KEY, photoOrDirectory);
        }

        editor.commit();
    }

    public String getPreviousPhotoDirectory() {
        return mGeneralPreferences.getString(PREVIOUS_PHOTO_DIRECTORY_KEY, null);
    }

    public boolean isRecursive(int appWidgetId) {
        return mGeneralPreferences.getBoolean(IS_RECURSIVE_KEY + appWidgetId, false);
    }
    
    public void setRecursive(int appWidgetId, boolean isRecursive) {
        final SharedPreferences.Editor editor = mGeneralPreferences.edit();
        editor.putBoolean(IS_RECURSIVE_KEY + appWidgetId, isRecursive);
        editor.commit();
    }

    public boolean isShowBorder(int appWidgetId) {
        // Borders are shown by default when the widget has no stored choice.
        return mGeneralPreferences.getBoolean(SHOW_BORDER_KEY + appWidgetId, true);
    }
    
    public void setShowBorder(int appWidgetId, boolean showBorder) {
        final SharedPreferences.Editor editor = mGeneralPreferences.edit();
        editor.putBoolean(SHOW_BORDER_KEY + appWidgetId, showBorder);
        editor.commit();
    }
    
    public int getPictureFileTypes() {
        // A single global setting with JPG as the default; FileOperations reads it through
        // PictureFileType.showJPG and showPNG.
        return mGeneralPreferences.getInt(PICTURE_FILE_TYPES_KEY, PictureFileType.JPG);
    }
    
    public void setPictureFileTypes(int pictureFileType) {
        final SharedPreferences.Editor editor = mGeneralPreferences.edit();
        editor.putInt(PICTURE_FILE_TYPES_KEY, pictureFileType);
        editor.commit();
    }
}

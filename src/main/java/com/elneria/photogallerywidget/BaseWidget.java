/*
 * Turns the home-screen widget broadcasts shared by every widget size into repaint requests.
 * onReceive reads the widget id from the intent's data URI and the shown filename from an extra.
 * It then dispatches on the action: show the button screen, ban or skip the shown picture, cancel
 * back to it, delete the widget, or update. Every repaint goes through repaintViaService, which
 * checks Persistence and the static set of widgets being configured before it queues work for
 * WidgetUpdaterService and starts that service.
 */
package com.elneria.photogallerywidget;

import static com.elneria.photogallerywidget.Constants.ACTION_BAN_ITEM;
import static com.elneria.photogallerywidget.Constants.ACTION_CANCEL;
import static com.elneria.photogallerywidget.Constants.ACTION_SHOW_CONFIG_WIDGET;
import static com.elneria.photogallerywidget.Constants.ACTION_SKIP_ITEM;
import static com.elneria.photogallerywidget.Constants.CURRENT_FILENAME_KEY;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.HashSet;

public class BaseWidget extends AppWidgetProvider {
    
    private static final String TAG = "BaseWidget";
    
    /**
     * Ids of widgets whose button screen is showing. The set is static in the base class, so every
     * size subclass shares it. While an id is in the set, requests for a new picture are dropped
     * so the buttons are not painted over.
     */
    static HashSet<Integer> appWidgetIdsBeingConfigured = new HashSet<Integer>();

    @Override
    public void onReceive(Context context, Intent intent) {
        
        // -1 means the intent carried no data URI; a data URI ending in "/7" gives id 7.
        int appWidgetId = -1;
        if (intent.getData() != null) {
            appWidgetId = (int) ContentUris.parseId(intent.getData());
        }
        
        final String currentFilename = intent.getStringExtra(CURRENT_FILENAME_KEY);
        
        final String action = intent.getAction();
        Log.i(TAG, "onReceive with action : " + action + " and appWidgetId: " + appWidgetId +
                                " and currentFilename: " + currentFilename + " and data: " + intent.getDataString());
        
        if (ACTION_SHOW_CONFIG_WIDGET.equals(action)) {
            
            // The id is added before repainting so that timed updates arriving while the buttons
            // are up are ignored by repaintViaService.
            appWidgetIdsBeingConfigured.add(appWidgetId);
            
            showButtonWidgetScreen(context, appWidgetId, currentFilename);
            
        } else if (ACTION_BAN_ITEM.equals(action)) {

            banFile(context, currentFilename);
            // The id leaves the configuring set before the repaint; otherwise repaintViaService
            // would drop the new-picture request.
            appWidgetIdsBeingConfigured.remove(appWidgetId);
            
            showNewPicWidgetScreen(context, appWidgetId);
            
        } else if (ACTION_SKIP_ITEM.equals(action)) {

            appWidgetIdsBeingConfigured.remove(appWidgetId);

            showNewPicWidgetScreen(context, appWidgetId);
            
        } else if (ACTION_CANCEL.equals(action)) {
            
            appWidgetIdsBeingConfigured.remove(appWidgetId);
            
            // Repaints the same file instead of picking a new one, so cancelling restores the
            // picture the buttons were shown over.
            showGivenPicWidgetScreen(context, appWidgetId, currentFilename);

        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            
            // This is for when the widget is deleted from the home screen
            appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Here the id comes from EXTRA_APPWIDGET_ID when that extra is present; otherwise it
            // keeps the data-URI value, possibly -1.
            Log.i(TAG, "appWidgetId being deleted is: " + appWidgetId);
            
            appWidgetIdsBeingConfigured.remove(appWidgetId);
            
            // This must run before removeWidgetConfig, because it reads the saved photo path that
            // removeWidgetConfig erases.
            deleteCropIfNeeded(context, appWidgetId);
            
            // Delete this even if we didn't configure it
            Persistence.getInstance(context).removeWidgetConfig(appWidgetId);
            
            if (appWidgetId != -1) {
                // This branch does not reach super.onReceive, so onDeleted is called directly; it
                // is skipped when no id was found.
                onDeleted(context, new int[] { appWidgetId } );
            }
            
        } else if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            
            // Use the updater for this
            if (appWidgetId != -1) {

                appWidgetIdsBeingConfigured.remove(appWidgetId);
                showNewPicWidgetScreen(context, appWidgetId);

            } else {
                // An update without a data URI refreshes every placed instance of this provider
                // class.
                updateAllWidgetsOfThisClass(context);
            }
            
        } else {
            // Any other action falls back to AppWidgetProvider's default handling.
            super.onReceive(context, intent);
        }
    }
    
    private void updateAllWidgetsOfThisClass(Context context) {

        final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // getClass() is the runtime size subclass, so only widgets of that size are listed.
        final int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, getClass()));

        for (int appWidgetId : appWidgetIds) {
            showNewPicWidgetScreen(context, appWidgetId);
        }
    }
    
    private void banFile(Context context, String currentFilename) {
        
        final Persistence persistence = Persistence.getInstance(context);
        
        // Don't ban the same file twice
        if (!persistence.containsBannedFile(currentFilename)) {
            persistence.addBannedFile(currentFilename);
            // The toast appears only when the file is newly banned.
            Toast.makeText(context, currentFilename + " will not be shown again", Toast.LENGTH_SHORT).show();
        }
    }
    
    private void showButtonWidgetScreen(Context context, int appWidgetId, String currentFilename) {

        // The button screen carries the current filename so that a later ban or cancel can refer
        // back to it.
        repaintViaService(context, appWidgetId, true, currentFilename, getClass());
    }
    
    /**
     * If necessary set up the repaint service to pick a new picture and repaint
     */
    private void showNewPicWidgetScreen(Context context, int appWidgetId) {
        
        repaintViaService(context, appWidgetId, false, null, getClass());
    }
    
    /**
     * If necessary set up the repaint service to repaint the given file
     */
    private void showGivenPicWidgetScreen(Context context, int appWidgetId, String currentFilename) {
        
        repaintViaService(context, appWidgetId, false, currentFilename, getClass());
    }
    
    /**
     * Gets its result in two steps: it drops the request for unconfigured widgets, and it drops it
     * for new-picture requests on widgets in the configuring set. Button requests still pass for
     * configuring widgets.
     */
    private void repaintViaService(Context context, int appWidgetId, boolean isButtonType, String filenameToShow, Class<?> widgetClass) {
        // First, if not configured, then nothing to do
        if (!Persistence.getInstance(context).isConfigured(appWidgetId)) {
            return;
        }
        
        // If we simple want to show a new pic, but the user is currently configuring, then nothing to do
        if (!isButtonType && appWidgetIdsBeingConfigured.contains(appWidgetId)) {
            return;
        }
        
        // Set up service to repaint
        WidgetUpdaterService.enqueueUpdate(appWidgetId, isButtonType, filenameToShow, widgetClass);
        // The started intent has no extras; the service learns the widget, mode and file only from
        // the queued entry.
        context.startService(new Intent(context, WidgetUpdaterService.class));
    }
    
    private void deleteCropIfNeeded(Context context, int appWidgetId) {
        
        // Only a saved single photo is deleted, never a directory
        final Persistence persistence = Persistence.getInstance(context);
        final String savedPhoto = persistence.getSavedPhotoOrDirectory(appWidgetId);
        // TextUtils.isEmpty covers both null and "", so widgets with no saved photo do nothing
        // here.
        if (TextUtils.isEmpty(savedPhoto) || FileOperations.isDirectory(savedPhoto)) {
            return;
        }
        
        Log.i(TAG, "deleting cropped file: " + savedPhoto);
        final File toDelete = new File(savedPhoto);
        // delete() returns false, for example when the file is already gone; the result is only
        // logged.
        final boolean deleted = toDelete.delete();
        Log.i(TAG, "file was " + (deleted ? "" : "not ") + "deleted");
    }
}

/*
 * Applies widget updates off the main thread. Callers queue requests with enqueueUpdate into a
 * static list guarded by pendingLock. onStart records the start id and launches a single
 * WorkerThread when none is running. The worker drains the queue in first-in order and builds
 * either the button screen or the picture-only screen through WidgetBuilders. It pushes that
 * screen to AppWidgetManager and schedules a timed re-run when the widget's saved choice is a
 * directory. When the worker finds the queue empty, it clears isRunning and stops the service with
 * the last start id it saw.
 */
package com.elneria.photogallerywidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

/**
 * A service responsible for updating the displayed widgets on a worker thread.
 */
public class WidgetUpdaterService extends Service {
	private static final String TAG = "WidgetUpdaterService";

	// Static like the queue it guards, so a new instance starts no second worker on it.
	private static boolean isRunning = false;
	/**
	 * Most recent start id from onStart. It is written under pendingLock so hasMorePending can
	 * copy it in the same step as clearing isRunning.
	 */
	private int lastStartId;
	private int startIdToStop;
	/**
	 * Shared first-in, first-out queue; every read and write goes through pendingLock.
	 */
	private static List<UpdateInfo> pending = new ArrayList<>();
	private static Object pendingLock = new Object();
	
	private static class UpdateInfo {
		int appWidgetId;
		boolean isButtonType;
		String filenameToShow;
		Class<?> widgetClass;
		
		public UpdateInfo(int appWidgetId, boolean isButtonType, String filenameToShow, Class<?> widgetClass) {
			this.appWidgetId = appWidgetId;
			this.isButtonType = isButtonType;
			this.filenameToShow = filenameToShow;
			this.widgetClass = widgetClass;
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		synchronized(pendingLock) {
			// The id is recorded inside the same lock that checks isRunning. So either the running
			// worker has not yet found the queue empty and will stop with this newer id, or a
			// fresh worker is started right here.
			lastStartId = startId;
			if (!isRunning) {
				isRunning = true;
				WorkerThread workerThread = new WorkerThread();
				workerThread.start();
			}
		}
	}
	
	/**
	 * Only queues the request; nothing is processed until onStart runs. An item added after the
	 * worker has found the queue empty waits for the next start.
	 */
	public static void enqueueUpdate(int appWidgetId, boolean isButtonType, String filenameToShow, Class<?> widgetClass) {
		synchronized(pendingLock) {
			pending.add(new UpdateInfo(appWidgetId, isButtonType, filenameToShow, widgetClass));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// We don't support binding
		return null;
	}
	
	class WorkerThread extends Thread {
		public void run() {
			while (hasMorePending()) {
				UpdateInfo next = popNextPendingRequest();
				// A new worker starts only while isRunning is false, and hasMorePending has just
				// seen a non-empty queue, so the pop returns an item here.
				if (next.isButtonType) {
					showButtonWidgetScreen(WidgetUpdaterService.this, next.appWidgetId, next.filenameToShow, next.widgetClass);
				} else {
					showNormalWidgetScreen(WidgetUpdaterService.this, next.appWidgetId, next.filenameToShow, next.widgetClass);
				}

				// If the user selected a particular image then we don't need to update again
				String chosenFileOrDirectory = Persistence.getInstance(WidgetUpdaterService.this).getSavedPhotoOrDirectory(next.appWidgetId);
				boolean isDirectory = FileOperations.isDirectory(chosenFileOrDirectory);
				// The saved choice is read fresh for each request, so the alarm follows whatever
				// is stored at the time this update is applied.
				if (isDirectory) {
					scheduleNextUpdate(WidgetUpdaterService.this, next.widgetClass, next.appWidgetId);
				}
			}
			// Stops only if no start came after the queue was found empty.
			WidgetUpdaterService.this.stopSelf(startIdToStop);
		}
	}
	
	private void showButtonWidgetScreen(Context context, int appWidgetId, String currentFilename, Class<?> widgetClass) {
		RemoteViews updateViews = WidgetBuilders.buildButtonWidgetScreen(context, appWidgetId, currentFilename, widgetClass);
		// A null result from the builder leaves the widget's current views untouched.
		if (updateViews != null) {
			updateWidgetView(context, updateViews, appWidgetId);
		}
	}
	
	/**
     * Updates the displayed home screen "widget" to show the next image (or the first image if there was no previous
     * image).
     */
	private void showNormalWidgetScreen(Context context, int appWidgetId, String filenameToShow, Class<?> widgetClass) {
		RemoteViews updateViews = WidgetBuilders.buildPictureOnlyScreen(context, appWidgetId, filenameToShow, widgetClass);
		if (updateViews != null) {
			updateWidgetView(context, updateViews, appWidgetId);
		} else {
			// No new view updated, so we keep displaying whatever the old picture was
			Log.i(TAG, "No files (which haven't been banned) found in directory (or is SD card mounted?)");
		}
	}
	
	/**
	 * Updates the widget, by setting the updateViews (which could be a particular image, or could be the buttons next/banner/etc).
	 */
	private void updateWidgetView(Context context, RemoteViews updateViews, int appWidgetId) {
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		awm.updateAppWidget(appWidgetId, updateViews);
	}
	
	/**
	 * Schedules the next update (time-based scheduler, not photo downloader).
	 */
    private static void scheduleNextUpdate(Context context, Class<?> clazz, int appWidgetId) {
    	Intent intent = new Intent(context, clazz);
    	intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    	
    	// Appending the widget id to the data URI makes each widget's intent distinct.
    	// PendingIntent.getBroadcast then keeps one pending intent per widget instead of one
    	// shared by all, and FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
    	Uri appWidgetURI = ContentUris.withAppendedId(Constants.CONTENT_URI, appWidgetId);
    	intent.setData(appWidgetURI);
    	
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	
    	Persistence persistence = Persistence.getInstance(context);
    	final int seconds = persistence.getSecondsDelta(appWidgetId);
    	// Multiplying by a long literal keeps large second counts from overflowing int arithmetic.
    	// With 300 seconds saved, the alarm is due 300000 ms from now.
    	long nextUpdate = System.currentTimeMillis() + 1000L * seconds;  // Milliseconds
    	// Setting an alarm with a matching PendingIntent replaces the earlier one, so repeated
    	// updates keep a single timer per widget. RTC_WAKEUP wakes the device for it.
    	alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdate, pendingIntent);
    }
    
    /**
     * Besides answering, this is where the worker gives up ownership. Clearing isRunning and
     * capturing the start id under the same lock lets any later onStart launch a fresh worker.
     */
    private boolean hasMorePending() {
		synchronized(pendingLock) {
			boolean hasMorePending = !pending.isEmpty();
			if (!hasMorePending) {
				isRunning = false;
				startIdToStop = lastStartId;
			}
			return hasMorePending;
		}
	}
    
    /**
     * Removes from the head, so requests are applied in the order they were queued; returns null
     * on an empty queue.
     */
    private static UpdateInfo popNextPendingRequest() {
		synchronized(pendingLock) {
			if (!pending.isEmpty()) {
				UpdateInfo updateInfo = pending.remove(0);
				return updateInfo;
			} else {
				return null;
			}
		}
	}
}

package com.elneria.photogallerywidget;

import static com.elneria.photogallerywidget.Constants.ACTION_BAN_ITEM;
import static com.elneria.photogallerywidget.Constants.ACTION_CANCEL;
import static com.elneria.photogallerywidget.Constants.ACTION_SHOW_CONFIG_WIDGET;
import static com.elneria.photogallerywidget.Constants.ACTION_SKIP_ITEM;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;

/**
 * Builds the RemoteViews for each widget screen. A null return means the widget size is unknown. A
 * decode failure produces the error screen instead.
 */
public class WidgetBuilders {
	private static final String TAG = "WidgetBuilders";

	/**
	 * Show a specified photo without any buttons
	 * @param context Context of app calling this method
	 * @param appWidgetId Widget ID
	 * @param filenameToShow Filename to show, or null to pick one from the widget's saved
	 * photo or directory
	 * @param widgetClass Object representing the particular widget size we're showing
	 * @return The widget views, or null if the widget dimensions can't be determined
	 */
	public static RemoteViews buildPictureOnlyScreen(Context context, int appWidgetId, String filenameToShow, Class<?> widgetClass) {
		Bitmap bitmap;
		
		boolean showBorder;

		RemoteViews views;

		// A null filename means pick from saved settings. If that also yields nothing, the error
		// screen is built with a null filename.
		if (filenameToShow == null) {
			filenameToShow = getFilenameToShow(context, appWidgetId);
			if (filenameToShow == null) {
				return buildErrorLoadingButtonWidgetScreen(context, appWidgetId, filenameToShow, widgetClass);
			}
		}

		try {
			bitmap = getResizedBitmap(context, appWidgetId, filenameToShow);
			// A null bitmap means the widget dimensions could not be determined. The null is
			// passed up rather than showing the error screen.
			if (bitmap == null) {
				return null;
			}
		}
		catch (PhotoResizer.UnableToDecodeFileException e) {
			Log.i(TAG, "unable to decode file: " + filenameToShow);
			return buildErrorLoadingButtonWidgetScreen(context, appWidgetId, filenameToShow, widgetClass);
		}
		Persistence persist = Persistence.getInstance(context);

		showBorder = persist.isShowBorder(appWidgetId);

		views = new RemoteViews(context.getPackageName(),
				showBorder ? R.layout.photo_frame
						: R.layout.photo_frame_no_border);

		views.setImageViewBitmap(R.id.photo, bitmap);
		
		// Clicking anywhere on the image sends the show-config action to the widget
		Intent configureIntent = new Intent(context, widgetClass);
		
		configureIntent.setAction(ACTION_SHOW_CONFIG_WIDGET);
		// PendingIntents are matched by action, data, component and categories, not by extras.
		// With request code 0, the widget URI is what keeps each widget's intent separate.
		Uri widgetUri = ContentUris.withAppendedId(Constants.CONTENT_URI, appWidgetId);
		configureIntent.setData(widgetUri);

		// FLAG_UPDATE_CURRENT replaces this extra on the existing PendingIntent with the file now
		// shown.
		configureIntent.putExtra(Constants.CURRENT_FILENAME_KEY, filenameToShow);
		PendingIntent pendingConfigureIntent = PendingIntent.getBroadcast(
				context, 0, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		views.setOnClickPendingIntent(R.id.photo, pendingConfigureIntent);

		return views;
	}

	/**
	 * Retrieves either a user-specified file or a random file from the directory
	 * @param context Context of app calling this method
	 * @param appWidgetId Widget ID
	 * @return Filename of the photo, or null if no such photo exists
	 */
	private static String getFilenameToShow(Context context, int appWidgetId) {
		Persistence persist = Persistence.getInstance(context);

		String savedPhotoOrDirectory = persist.getSavedPhotoOrDirectory(appWidgetId);
		String filenameToShow;
		
		// A directory yields a random photo, which may be null. Any other saved value is used
		// directly as the file path.
		if (FileOperations.isDirectory(savedPhotoOrDirectory)) {
			PhotoHelper photoHelper = new PhotoHelper(context, appWidgetId);
			filenameToShow = photoHelper.getRandomPhotoFilename();
		}
		else {
			filenameToShow = savedPhotoOrDirectory;
		}
		return filenameToShow;
	}

	/**
	 * Construct the RemoteViews object for the app widget with the button for 
	 * switching photos.
	 * 
	 * @param context Context of calling activity
	 * @param appWidgetId Widget ID, to load the config from Settings
	 * @param currentFilename Picture to display
	 * @return The widget views, or null if the widget dimensions can't be determined
	 */
	public static RemoteViews buildButtonWidgetScreen(Context context, int appWidgetId, final String currentFilename, Class<?> widgetClass) {
		Bitmap bitmap;
		try {
			bitmap = getResizedBitmap(context, appWidgetId, currentFilename);
			if (bitmap == null) {
				return null;
			}
		} catch (PhotoResizer.UnableToDecodeFileException e) {
			return buildErrorLoadingButtonWidgetScreen(context, appWidgetId, currentFilename, widgetClass);
		}
		
		Uri widgetUri = ContentUris.withAppendedId(Constants.CONTENT_URI, appWidgetId);
		
		RemoteViews views;
		// Single-picture mode gets no skip or ban buttons.
		if (isSinglePictureMode(context, appWidgetId)) {
			views = new RemoteViews(context.getPackageName(), R.layout.photo_single_with_buttons);
		}
		else {
			// The 4x1 widget gets the horizontal button layout.
			if (PhotoGalleryWidget4x1.class.equals(widgetClass)) {
				views = new RemoteViews(context.getPackageName(), R.layout.photo_frame_with_buttons_horizontal);
			}
			else {
				views = new RemoteViews(context.getPackageName(), R.layout.photo_frame_with_buttons);
			}

			PendingIntent pendingSkipIntent = createPendingIntent(context, widgetClass, ACTION_SKIP_ITEM, widgetUri, currentFilename);
			views.setOnClickPendingIntent(R.id.skipButton, pendingSkipIntent);

			PendingIntent pendingBanIntent = createPendingIntent(context, widgetClass, ACTION_BAN_ITEM, widgetUri, currentFilename);
			views.setOnClickPendingIntent(R.id.neverShowButton, pendingBanIntent);
		}

		views.setImageViewBitmap(R.id.photo, bitmap);

		PendingIntent pendingViewIntent = createViewImagePendingIntent(context, currentFilename);
		views.setOnClickPendingIntent(R.id.viewButton, pendingViewIntent);
		
		// Make the configuration button launch the config activity
		PendingIntent pendingConfigureIntent = createSetupButtonIntent(context, appWidgetId, currentFilename, widgetUri);

		views.setOnClickPendingIntent(R.id.setupButton, pendingConfigureIntent);

		// Make the cancel button send the cancel action to the widget
		PendingIntent pendingCancelIntent = createPendingIntent(context, widgetClass, ACTION_CANCEL, widgetUri, currentFilename);
		views.setOnClickPendingIntent(R.id.cancelButton, pendingCancelIntent);

		return views;
	}
	
	private static boolean isSinglePictureMode(Context context, int appWidgetId) {
		Persistence persist = Persistence.getInstance(context);
		
		String savedPhotoOrDirectory = persist.getSavedPhotoOrDirectory(appWidgetId);
		
		// Single-picture mode is decided from the saved setting, not from the file currently
		// shown.
		return FileOperations.isJpg(savedPhotoOrDirectory);
	}
	
	/**
	 * Error screen: blank image with only skip and setup buttons. Skip is wired in both modes.
	 */
	public static RemoteViews buildErrorLoadingButtonWidgetScreen(Context context, int appWidgetId, final String currentFilename, Class<?> widgetClass) {
		boolean isSinglePictureMode = isSinglePictureMode(context, appWidgetId);
		RemoteViews views;
		if (isSinglePictureMode) {
			views = new RemoteViews(context.getPackageName(), R.layout.photo_single_with_buttons_when_error);
		}
		else {
			views = new RemoteViews(context.getPackageName(), R.layout.photo_frame_with_buttons_when_error);
		}

		// Replaces whatever photo the view showed before.
		views.setImageViewBitmap(R.id.photo, PhotoResizer.EMPTY_BITMAP);

		Uri widgetUri = ContentUris.withAppendedId(Constants.CONTENT_URI, appWidgetId);
		PendingIntent pendingSkipIntent = createPendingIntent(context, widgetClass, ACTION_SKIP_ITEM, widgetUri, currentFilename);
		views.setOnClickPendingIntent(R.id.skipButton, pendingSkipIntent);

		PendingIntent pendingConfigureIntent = createSetupButtonIntent(context, appWidgetId, currentFilename, widgetUri);
		views.setOnClickPendingIntent(R.id.setupButton, pendingConfigureIntent);
		
		return views;
	}

	/**
	 * Resize the picture so it will correctly fit in the frame for this widget config
	 * @return A bmp or null if the widget dimensions can't be determined
	 * @throws PhotoResizer.UnableToDecodeFileException if the file could not be decoded
	 */
	private static Bitmap getResizedBitmap(Context context, int appWidgetId, String filename) throws PhotoResizer.UnableToDecodeFileException {
		WidgetInfo.Dimensions dim = WidgetInfo.determineWidgetDimensions(context, appWidgetId);
		Bitmap bmp;
		// Unknown dimensions give null rather than an exception, so callers must check both.
		if (dim == null) {
			bmp = null;
		}
		else {
			PhotoResizer operations = new PhotoResizer(filename, dim.width, dim.height);
			bmp = operations.createResizedBitmap();
		}
		return bmp;
	}
	private static PendingIntent createPendingIntent(Context context, Class<?> widgetClass, String action, Uri widgetUri, String currentFilename) {
		Intent intent = new Intent(context, widgetClass);
		intent.setAction(action);
		intent.setData(widgetUri);
		intent.putExtra(Constants.CURRENT_FILENAME_KEY, currentFilename);
		// Request code 0 for all. Distinctness relies on action plus widget URI, and
		// FLAG_UPDATE_CURRENT refreshes the filename extra.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}
	private static PendingIntent createViewImagePendingIntent(Context context, String currentFilename) {
		Intent viewImageIntent = createViewImageIntent(currentFilename);
		PendingIntent pendingIntent;

		// The file URI is the intent data, so each file gets its own PendingIntent.
		pendingIntent = PendingIntent.getActivity(context, 0, viewImageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}
	public static Intent createViewImageIntent(String imageFilename) {
		Intent viewImageIntent = new Intent(Intent.ACTION_VIEW);
		viewImageIntent.setDataAndType(Uri.fromFile(new File(imageFilename)), "image/jpeg");
		return viewImageIntent;
	}

	private static PendingIntent createSetupButtonIntent(Context context, int appWidgetId, String currentFilename, Uri widgetUri) {
		// No action is set. The component plus widget URI identify this intent, so each widget
		// keeps its own setup PendingIntent.
		Intent configureIntent = new Intent(context, PhotoGalleryWidgetConfigure.class);
		configureIntent.setData(widgetUri);
		configureIntent.putExtra(Constants.CURRENT_FILENAME_KEY, currentFilename);

		PendingIntent pendingConfigureIntent = PendingIntent.getActivity(
				context, 0, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingConfigureIntent;
	}

}

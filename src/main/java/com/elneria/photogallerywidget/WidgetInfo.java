/*
 * Works out the pixel size that one photo widget instance takes up. determineWidgetDimensions asks
 * AppWidgetManager for the provider class registered for the widget id and loads that class by
 * name. It then matches the class against the known PhotoGalleryWidget size classes. createFrom
 * scales the matched column and row counts against the display metrics, treating the screen as a
 * four-by-four grid. Any lookup failure is logged and ends as a null result, not an exception.
 */
package com.elneria.photogallerywidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Helper functions for Widget info.
 */
public class WidgetInfo {
	private static final String TAG = "WidgetInfo";

	/**
	 * Returns the class used for a particular widget.
	 */
	public static Class<?> determineWhichWidgetClass(Context context, int appWidgetId) {
		// Stays null when the widget id has no provider info or the provider class cannot be
		// loaded, so callers must be ready for a null class.
		Class<?> c = null;

		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		AppWidgetProviderInfo appWidgetInfo = awm.getAppWidgetInfo(appWidgetId);
		if (appWidgetInfo == null) {
			Log.e(TAG, "null appWidgetInfo, unable to determine appWidgetInfo for appWidgetId: " + appWidgetId);
		} else {
			// The provider ComponentName holds the fully qualified class name, which Class.forName
			// resolves with this class's own loader.
			String provider = appWidgetInfo.provider.getClassName();
			try {
				c = Class.forName(provider);
			} catch (ClassNotFoundException cnfe) {
				Log.e(TAG, "unable to determine WidgetInfo for label: " + appWidgetInfo.label, cnfe);
			}
		}
		return c;
	}

	public static Dimensions determineWidgetDimensions(Context context, int appWidgetId) {
		DisplayMetrics display = context.getResources().getDisplayMetrics();
		Dimensions dimensions;
		Class<?> widgetClass = determineWhichWidgetClass(context, appWidgetId);
		// Each branch passes the widget's column count and then its row count. A null widgetClass
		// matches none of them and falls through to the final else.
		if (PhotoGalleryWidget2x2.class.equals(widgetClass)) {
			dimensions = createFrom(display, 2, 2);
		} else if (PhotoGalleryWidget2x3.class.equals(widgetClass)) {
			dimensions = createFrom(display, 2, 3);
		} else if (PhotoGalleryWidget3x2.class.equals(widgetClass)) {
			dimensions = createFrom(display, 3, 2);
		} else if (PhotoGalleryWidget3x3.class.equals(widgetClass)) {
			dimensions = createFrom(display, 3, 3);
		} else if (PhotoGalleryWidget3x4.class.equals(widgetClass)) {
			dimensions = createFrom(display, 3, 4);
		} else if (PhotoGalleryWidget3x5.class.equals(widgetClass)) {
			dimensions = createFrom(display, 3, 5);
		} else if (PhotoGalleryWidget4x1.class.equals(widgetClass)) {
			dimensions = createFrom(display, 4, 1);
		} else if (PhotoGalleryWidget4x2.class.equals(widgetClass)) {
			dimensions = createFrom(display, 4, 2);
		} else if (PhotoGalleryWidget4x3.class.equals(widgetClass)) {
			dimensions = createFrom(display, 4, 3);
		} else if (PhotoGalleryWidget4x4.class.equals(widgetClass)) {
			dimensions = createFrom(display, 4, 4);
		} else if (PhotoGalleryWidget4x5.class.equals(widgetClass)) {
			dimensions = createFrom(display, 4, 5);
		} else if (PhotoGalleryWidget5x3.class.equals(widgetClass)) {
			dimensions = createFrom(display, 5, 3);
		} else if (PhotoGalleryWidget5x4.class.equals(widgetClass)) {
			dimensions = createFrom(display, 5, 4);
		} else if (PhotoGalleryWidget5x5.class.equals(widgetClass)) {
			dimensions = createFrom(display, 5, 5);
		} else {
			// Callers get null for an unknown or unresolved class and must check for it before
			// reading width or height.
			dimensions = null;
			Log.e(TAG, "widgetClass isn't an expected size, it is: " + widgetClass);
		}
		return dimensions;
	}

	/**
	 * Given a number of horizontal cells and number of vertical cells,
	 * return the corresponding width/height, treating the screen as
	 * divided into 4 cells in each direction.
	 */
	private static Dimensions createFrom(DisplayMetrics display, int horizontalDivisions, int verticalDivisions) {
		// Multiplying before dividing keeps integer precision. With widthPixels 1080 and 3
		// columns, 3240 / 4 gives 810. With heightPixels 1920 and 5 rows, 9600 / 4 gives 2400, so
		// counts above 4 give more than the full screen dimension.
		return new Dimensions(
				(display.widthPixels * horizontalDivisions) / 4,
				(display.heightPixels * verticalDivisions) / 4);
	}

	/**
	 * Plain mutable width and height in pixels, read directly by code in the package.
	 */
	static class Dimensions {
		int width;
		int height;

		public Dimensions(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public String toString() {
			return "[" + width + "x" + height + "]";
		}
	}
}

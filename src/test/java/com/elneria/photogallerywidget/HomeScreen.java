/*
 * Runs one whole widget lifecycle as a runnable example that prints results instead of asserting
 * them. It picks the provider class from the size property and places it, configures cycle mode on
 * the photos folder and saves, then delivers the queued work. It prints the result code, any
 * toast, the stored state, the shown file and the next alarm. Screenshots of the configure screen
 * and of the widget are written as PNG files under target.
 */
package com.elneria.photogallerywidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example: does the launcher's part for one widget and prints what the app does.
 * mvn -B -ntp test -Dtest=HomeScreen -Dsize=4x2 -Dphotos=/path/to/folder
 */
public class HomeScreen extends WidgetHarness {

	@Test
	public void placeConfigureAndShow() throws Exception {
		String size = System.getProperty("size", "4x2");
		File photos = new File(System.getProperty("photos", "/sdcard"));
		// The class name is built from the size, so -Dsize must name an existing
		// PhotoGalleryWidget class such as 4x2, or Class.forName throws.
		@SuppressWarnings("unchecked")
		Class<? extends BaseWidget> provider = (Class<? extends BaseWidget>) Class.forName(
				"com.elneria.photogallerywidget.PhotoGalleryWidget" + size);
		int appWidgetId = placeWidget(provider);
		System.out.println("Placed " + provider.getSimpleName() + " as widget " + appWidgetId);

		// The user's touches: cycle mode, the folder, Save.
		PhotoGalleryWidgetConfigure configure = openInCycleMode(appWidgetId, photos);
		DisplayMetrics screen = app.getResources().getDisplayMetrics();
		writePng(configure.getWindow().getDecorView(), screen.widthPixels, screen.heightPixels, "configure.png");
		click(configure, R.id.saveSettingsButton);
		// -1 is the value of Activity.RESULT_OK.
		System.out.println("Configure screen result: " + (shadowOf(configure).getResultCode() == -1 ? "RESULT_OK" : "RESULT_CANCELED"));
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}

		// Delivers what the save queued before the widget's state is read and printed.
		deliver();
		System.out.println("Widget configured: " + persistence().isConfigured(appWidgetId));
		System.out.println("Widget shows: " + shownFile(appWidgetId));
		ShadowAlarmManager.ScheduledAlarm next =
				shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		System.out.println("Next update: " + (next == null ? "none" : new Date(next.triggerAtTime)));
		View widget = widgetView(appWidgetId);
		// widgetView gives null for a widget that was never drawn, as JobsTest shows, and then no
		// widget.png is written.
		if (widget != null) {
			WidgetInfo.Dimensions frame = WidgetInfo.determineWidgetDimensions(app, appWidgetId);
			writePng(widget, frame.width, frame.height, "widget.png");
		}
	}

	private static void writePng(View view, int width, int height, String name) throws Exception {
		// EXACTLY specs force the view to the given pixel size, as a launcher frame would, and
		// layout then places it at the origin before drawing.
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		// Ends running drawable state animations, so the bitmap shows their final state.
		view.jumpDrawablesToCurrentState();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// A relative path, so the PNG lands in target under the working directory.
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Wrote " + file.getAbsolutePath());
	}
}

/*
 * Robolectric tests of what the widgets show on the home screen. Each test places widgets of some
 * size, stores a folder or single picture straight into persistence, sends an update broadcast,
 * and often taps the photo to reach the button screen. The assertions then read the widget views
 * the harness captured, along with the stored banned files and the toast count.
 */
package com.elneria.photogallerywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class WidgetScreensTest extends WidgetHarness {

	/**
	 * Settings must be stored before the update, because updates leave unconfigured widgets
	 * without views.
	 */
	private int shownWidget(Class<? extends BaseWidget> size, File photoOrFolder) throws Exception {
		int appWidgetId = placeWidget(size);
		storeSettings(appWidgetId, photoOrFolder);
		update(appWidgetId, size);
		return appWidgetId;
	}

	/** The update for one widget that its scheduled alarm sends. */
	private void update(int appWidgetId, Class<? extends BaseWidget> size) throws Exception {
		// The data URI carries the widget id, making this the update for one widget rather than
		// every widget of the size.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(app, size))
				.setData(ContentUris.withAppendedId(Constants.CONTENT_URI, appWidgetId)));
		deliver();
	}

	private File folderWithAPicture() throws Exception {
		File folder = tmp.newFolder();
		// A small red JPEG, enough for a folder to have one loadable picture.
		picture(folder, "a.jpg", 40, 30, Color.RED);
		return folder;
	}

	@Test
	public void theWideWidgetGetsItsButtonsInARow() throws Exception {
		File folder = folderWithAPicture();
		int wide = shownWidget(PhotoGalleryWidget4x1.class, folder);
		int square = shownWidget(PhotoGalleryWidget4x4.class, folder);
		// Tapping the photo switches each widget to its button screen, where the skip button's
		// parent row is inspected.
		tap(wide, R.id.photo);
		tap(square, R.id.photo);
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) widgetView(wide).findViewById(R.id.skipButton).getParent()).getOrientation());
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) widgetView(square).findViewById(R.id.skipButton).getParent()).getOrientation());
	}

	@Test
	public void aSinglePictureOffersOnlyViewSetupAndCancel() throws Exception {
		// Stored as the file itself, not a folder, which puts the widget in single-picture mode.
		File single = picture(tmp.getRoot(), "7.jpg", 40, 30, Color.BLUE);
		int appWidgetId = shownWidget(PhotoGalleryWidget3x3.class, single);
		tap(appWidgetId, R.id.photo);
		View buttons = widgetView(appWidgetId);
		assertNotNull(buttons.findViewById(R.id.viewButton));
		assertNotNull(buttons.findViewById(R.id.setupButton));
		assertNotNull(buttons.findViewById(R.id.cancelButton));
		assertNull(buttons.findViewById(R.id.skipButton));
		assertNull(buttons.findViewById(R.id.neverShowButton));
	}

	@Test
	public void noPictureAndABrokenSinglePictureShowTheirErrorScreens() throws Exception {
		int noPicture = shownWidget(PhotoGalleryWidget3x3.class, tmp.newFolder());
		// One byte under a .jpg name, which cannot be decoded as a picture.
		File broken = new File(tmp.getRoot(), "8.jpg");
		try (FileOutputStream out = new FileOutputStream(broken)) {
			out.write(1);
		}
		int brokenSingle = shownWidget(PhotoGalleryWidget3x3.class, broken);
		// An empty folder still offers skip on its error screen, while the broken single picture
		// gets its own message.
		assertNotNull(widgetView(noPicture).findViewById(R.id.skipButton));
		assertEquals(app.getString(R.string.problem_loading), errorText(widgetView(noPicture)));
		assertEquals(app.getString(R.string.problem_loading_single), errorText(widgetView(brokenSingle)));
	}

	private static String errorText(View widget) {
		// Assumes the error text is the first child of the row that holds the setup button.
		return ((TextView) ((LinearLayout) widget.findViewById(R.id.setupButton).getParent()).getChildAt(0)).getText().toString();
	}

	@Test
	public void theBorderIsShownOnlyWhenChosen() throws Exception {
		File folder = folderWithAPicture();
		int bordered = shownWidget(PhotoGalleryWidget2x2.class, folder);
		int plain = placeWidget(PhotoGalleryWidget2x2.class);
		// Set before the settings are stored; the bordered widget relies on the default.
		persistence().setShowBorder(plain, false);
		storeSettings(plain, folder);
		update(plain, PhotoGalleryWidget2x2.class);
		assertNotNull(widgetView(bordered).getBackground());
		assertNull(widgetView(plain).getBackground());
	}

	@Test
	public void updatesSkipUnconfiguredWidgetsAndSizeWideOnesSpareTheButtonScreen() throws Exception {
		File folder = folderWithAPicture();
		int unconfigured = placeWidget(PhotoGalleryWidget2x2.class);
		update(unconfigured, PhotoGalleryWidget2x2.class);
		// No data and no settings, so the widget never receives views.
		assertNull(widgetView(unconfigured));

		int appWidgetId = shownWidget(PhotoGalleryWidget2x2.class, folder);
		tap(appWidgetId, R.id.photo);
		// With no data URI this update reaches every 2x2 widget, yet the button screen stays open.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(app, PhotoGalleryWidget2x2.class)));
		deliver();
		assertNotNull(widgetView(appWidgetId).findViewById(R.id.skipButton));
		// Its own timed update closes the button screen.
		update(appWidgetId, PhotoGalleryWidget2x2.class);
		assertNull(widgetView(appWidgetId).findViewById(R.id.skipButton));
	}

	@Test
	public void aServiceStartedAgainLeavesTheQueueToTheWorkerStillRunning() throws Exception {
		File folder = folderWithAPicture();
		int first = placeWidget(PhotoGalleryWidget2x2.class);
		int second = placeWidget(PhotoGalleryWidget2x2.class);
		storeSettings(first, folder);
		storeSettings(second, folder);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(app, PhotoGalleryWidget2x2.class)));
		shadowOf(Looper.getMainLooper()).idle();
		// Snapshot of existing threads, so only workers started below are counted.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// The first worker is held while it picks a picture, and the service is started again in
		// a new instance, as after a stop.
		Field past = PhotoHelper.class.getDeclaredField("pastRandomResults");
		past.setAccessible(true);
		WidgetUpdaterService running;
		long workers;
		// Holding the list's monitor keeps the first worker blocked while it picks a picture, so
		// the second start happens while that worker is still alive. One new WorkerThread means
		// the second start was handed to it.
		synchronized (past.get(null)) {
			running = Robolectric.buildService(WidgetUpdaterService.class).create().startCommand(0, 1).get();
			Robolectric.buildService(WidgetUpdaterService.class).create().startCommand(0, 1);
			workers = Thread.getAllStackTraces().keySet().stream()
					.filter(t -> t instanceof WidgetUpdaterService.WorkerThread && !before.contains(t)).count();
		}
		assertEquals(1, workers);
		// Leaving the block releases the worker, which must then draw both widgets before
		// stopping.
		awaitStop(running);
		assertNotNull(widgetView(first));
		assertNotNull(widgetView(second));
	}

	@Test
	public void aFileIsBannedAndToastedOnce() throws Exception {
		File folder = folderWithAPicture();
		int first = shownWidget(PhotoGalleryWidget2x2.class, folder);
		int second = shownWidget(PhotoGalleryWidget2x2.class, folder);
		tap(first, R.id.photo);
		tap(second, R.id.photo);
		tap(first, R.id.neverShowButton);
		tap(second, R.id.neverShowButton);
		// Both widgets show the same only picture, so banning it twice stores one name and shows a
		// single toast.
		assertEquals(1, persistence().getBannedFilenames().length);
		assertEquals(1, ShadowToast.shownToastCount());
	}
}

/*
 * Exercises every job the app offers, end to end through Robolectric: placing and configuring
 * widgets, timed updates and their alarms, the buttons shown on tap, single-picture crop mode, the
 * file-types dialog, the folder browser, the banned-file list, the sizes screen, a file that
 * cannot be decoded, and widget removal. Each test reaches the app through intents, broadcasts and
 * clicks, as Android would. It then reads the results back from the shadows, from Persistence and
 * from the rendered widget view. The private helpers build picture folders and a widget that is
 * already configured and drawn.
 */
package com.elneria.photogallerywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.elneria.photogallerywidget.configactivities.BannedFileListActivity;
import com.elneria.photogallerywidget.configactivities.DirectoryChooser;
import com.elneria.photogallerywidget.configactivities.SizesConfigurationActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** One test for each job the app offers, reached the way the launcher and Android reach it. */
public class JobsTest extends WidgetHarness {

	/**
	 * Writes each name as a 64x48 red picture in a new temporary folder, so any decoded pixel is
	 * known to be red.
	 */
	private File folderWith(String... names) throws Exception {
		File folder = tmp.newFolder();
		for (String name : names) {
			picture(folder, name, 64, 48, Color.RED);
		}
		return folder;
	}

	/**
	 * Places the widget, configures it in cycle mode and delivers the queued work, so the returned
	 * widget already shows its first picture.
	 */
	private int configuredWidget(Class<? extends BaseWidget> size, File folder) throws Exception {
		int appWidgetId = placeWidget(size);
		configureCycle(appWidgetId, folder);
		deliver();
		return appWidgetId;
	}

	/**
	 * Reads the bitmap held by the widget's photo ImageView, and throws ClassCastException if the
	 * drawable is not a BitmapDrawable.
	 */
	private static Bitmap shownBitmap(View widget) {
		return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.photo)).getDrawable()).getBitmap();
	}

	@Test
	public void placeAndConfigureAWidget() throws Exception {
		File folder = folderWith("a.jpg", "b.png");
		int appWidgetId = placeWidget(PhotoGalleryWidget4x2.class);
		PhotoGalleryWidgetConfigure configure = openInCycleMode(appWidgetId, folder);
		((EditText) configure.findViewById(R.id.timeBetweenEditText)).setText("5");
		((Spinner) configure.findViewById(R.id.timeSpinner)).setSelection(Persistence.INTERVAL_SECONDS);
		// Each click toggles one checkbox: recursive starts off and ends on, border starts on and
		// ends off.
		click(configure, R.id.recursiveCheckbox);
		click(configure, R.id.borderCheckbox);
		click(configure, R.id.saveSettingsButton);

		assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
		// The result intent must carry the widget id back to the launcher, and -1 is the fallback
		// that would fail the assert.
		assertEquals(appWidgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(configure.isFinishing());
		assertEquals(5, persistence().getSecondsDelta(appWidgetId));
		assertTrue(persistence().isRecursive(appWidgetId));
		assertFalse(persistence().isShowBorder(appWidgetId));

		deliver();
		// Only a.jpg is eligible, because the default type mask is JPG only (see
		// fileTypesDialogAndPictureCount).
		assertEquals(new File(folder, "a.jpg").getPath(), shownFile(appWidgetId));
	}

	@Test
	public void updateShowsAPictureOnEachWidgetOfTheSizeAndSchedulesTheNext() throws Exception {
		File folder = folderWith("a.jpg");
		int first = placeWidget(PhotoGalleryWidget3x3.class);
		int second = placeWidget(PhotoGalleryWidget3x3.class);
		int otherSize = placeWidget(PhotoGalleryWidget2x2.class);
		for (int appWidgetId : new int[] {first, second, otherSize}) {
			// All three widgets get settings, so the 2x2 widget stays blank only because the
			// broadcast names the 3x3 provider and its two ids.
			storeSettings(appWidgetId, folder);
			persistence().setInterval(appWidgetId, 2, Persistence.INTERVAL_HOURS);
		}

		// Read before the broadcast, so each alarm time can be bounded: at least two hours after
		// this moment, and at most two hours after the moment read once delivery has ended.
		long before = System.currentTimeMillis();
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(app, PhotoGalleryWidget3x3.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {first, second}));
		deliver();

		for (int appWidgetId : new int[] {first, second}) {
			// Pixel (5,5) lies inside the red picture, and the loose channel limits accept a
			// colour that is near red rather than exactly red.
			int pixel = shownBitmap(widgetView(appWidgetId)).getPixel(5, 5);
			assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50);
		}
		assertNull(widgetView(otherSize));
		List<ShadowAlarmManager.ScheduledAlarm> alarms =
				shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		// One alarm for each updated widget, and none for the 2x2 widget.
		assertEquals(2, alarms.size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
			// 2 * 3600 * 1000L is two hours in milliseconds, and the L suffix keeps the product in
			// long arithmetic.
			assertTrue(alarm.triggerAtTime >= before + 2 * 3600 * 1000L);
			assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 2 * 3600 * 1000L);
			assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, shadowOf(alarm.operation).getSavedIntent().getAction());
		}
	}

	@Test
	public void tappingThePictureShowsTheButtons() throws Exception {
		int appWidgetId = configuredWidget(PhotoGalleryWidget4x2.class, folderWith("a.jpg"));
		// Before any tap the widget shows the picture alone, without the button layout.
		assertNull(widgetView(appWidgetId).findViewById(R.id.skipButton));

		tap(appWidgetId, R.id.photo);

		for (int button : new int[] {R.id.skipButton, R.id.neverShowButton, R.id.viewButton, R.id.setupButton, R.id.cancelButton}) {
			assertNotNull(widgetView(appWidgetId).findViewById(button));
		}
	}

	@Test
	public void skipShowsAnotherPictureAndNeverShowBansTheShownOne() throws Exception {
		File folder = folderWith("a.jpg", "b.jpg");
		int appWidgetId = configuredWidget(PhotoGalleryWidget4x2.class, folder);
		String first = shownFile(appWidgetId);

		tap(appWidgetId, R.id.photo);
		tap(appWidgetId, R.id.skipButton);
		// With two pictures and the first just shown, skip must choose the other one, because
		// recent pictures are avoided until all have been shown.
		String second = shownFile(appWidgetId);
		assertNotEquals(first, second);
		// After skip the widget is back to the plain picture view.
		assertNull(widgetView(appWidgetId).findViewById(R.id.skipButton));

		tap(appWidgetId, R.id.photo);
		tap(appWidgetId, R.id.neverShowButton);
		assertEquals(second + " will not be shown again", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(second), Arrays.asList(persistence().getBannedFilenames()));
		// Banning the shown picture also replaces it, and with b banned only the first picture is
		// left.
		assertEquals(first, shownFile(appWidgetId));
	}

	@Test
	public void cancelViewAndSetupKeepThePicture() throws Exception {
		int appWidgetId = configuredWidget(PhotoGalleryWidget4x2.class, folderWith("a.jpg", "b.jpg", "c.jpg"));
		String shown = shownFile(appWidgetId);

		tap(appWidgetId, R.id.photo);
		tap(appWidgetId, R.id.cancelButton);
		assertEquals(shown, shownFile(appWidgetId));
		assertNull(widgetView(appWidgetId).findViewById(R.id.cancelButton));

		tap(appWidgetId, R.id.photo);
		tap(appWidgetId, R.id.viewButton);
		// View hands the shown file to an outside viewer as an ACTION_VIEW intent with a file URI.
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(shown)), view.getData());

		// Setup opens the configure screen for this widget, and saving without changes keeps the
		// current picture and hides the buttons.
		tap(appWidgetId, R.id.setupButton);
		Intent setup = shadowOf(app).getNextStartedActivity();
		assertEquals(PhotoGalleryWidgetConfigure.class.getName(), setup.getComponent().getClassName());
		click(open(PhotoGalleryWidgetConfigure.class, setup), R.id.saveSettingsButton);
		deliver();
		assertEquals(shown, shownFile(appWidgetId));
		assertNull(widgetView(appWidgetId).findViewById(R.id.cancelButton));
	}

	@Test
	public void singlePictureIsCroppedByThePickerAndShownWithoutTimedUpdates() throws Exception {
		// A new 2x3 widget starts with no picture, so Save is disabled until a crop exists.
		int appWidgetId = placeWidget(PhotoGalleryWidget2x3.class);
		PhotoGalleryWidgetConfigure configure = open(PhotoGalleryWidgetConfigure.class, launcherConfigureIntent(appWidgetId));
		assertFalse(configure.findViewById(R.id.saveSettingsButton).isEnabled());

		click(configure, R.id.choosePictureButton);
		ShadowActivity.IntentForResult pick = shadowOf(configure).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The picker is asked to crop with the frame's pixel width and height as aspectX and
		// aspectY, and to write to a fixed file named after the widget id.
		assertEquals("true", pick.intent.getStringExtra("crop"));
		WidgetInfo.Dimensions frame = WidgetInfo.determineWidgetDimensions(app, appWidgetId);
		assertEquals(frame.width, pick.intent.getIntExtra("aspectX", 0));
		assertEquals(frame.height, pick.intent.getIntExtra("aspectY", 0));
		Uri output = pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("/sdcard/pgw_crops/" + appWidgetId + ".jpg", output.getPath());
		File crop = new File(output.getPath());
		// Removes any crop left by an earlier run, so only the file written here is seen.
		crop.delete();
		try {
			// The picker app writes the crop, then answers.
			picture(crop.getParentFile(), crop.getName(), 40, 60, Color.BLUE);
			shadowOf(configure).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
			assertTrue(configure.findViewById(R.id.saveSettingsButton).isEnabled());
			click(configure, R.id.saveSettingsButton);
			deliver();

			assertEquals(crop.getPath(), shownFile(appWidgetId));
			// Single-picture mode schedules no alarm.
			assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
		} finally {
			// The crop lies outside the temporary folder, so it is deleted here even when an
			// assert fails.
			crop.delete();
		}
	}

	@Test
	public void fileTypesDialogAndPictureCount() throws Exception {
		File folder = folderWith("a.jpg", "b.png");
		int appWidgetId = placeWidget(PhotoGalleryWidget4x2.class);
		PhotoGalleryWidgetConfigure configure = openInCycleMode(appWidgetId, folder);
		TextView count = configure.findViewById(R.id.fileCountText);
		// Under the default JPG mask only a.jpg is counted.
		assertEquals("1 pic in directory", count.getText().toString());

		click(configure, R.id.fileTypesButton);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("File extensions to show:\n(current = jpg)", shadowOf(dialog).getMessage().toString());
		// The negative button adds PNG to the shared type mask. Idling the main looper then runs
		// the queued work before the mask and the count are read.
		assertTrue(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(PictureFileType.JPG | PictureFileType.PNG, persistence().getPictureFileTypes());
		assertEquals("2 pics in directory", count.getText().toString());
	}

	@Test
	public void directoryChooserBrowsesAndReturnsAFolder() throws Exception {
		File root = tmp.newFolder("root");
		new File(root, "b").mkdir();
		new File(root, "A/x").mkdirs();
		int appWidgetId = placeWidget(PhotoGalleryWidget4x2.class);
		PhotoGalleryWidgetConfigure configure = openInCycleMode(appWidgetId, root);

		click(configure, R.id.chooseDirectoryButton);
		ShadowActivity.IntentForResult browse = shadowOf(configure).getNextStartedActivityForResult();
		// Runs the chooser's AsyncTask work on the calling thread, while its result still reaches
		// the list through the main looper, as the next asserts show.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		DirectoryChooser chooser = open(DirectoryChooser.class, browse.intent);
		assertEquals(root.getPath(), chooser.getTitle().toString());
		ListAdapter list = chooser.getListAdapter();
		// ".." comes first, and a ">" marks a folder that holds subfolders: A holds x, b holds
		// none.
		assertEquals(Arrays.asList("> ..", "> A", "   b"), rowTexts(chooser));

		// Row 1 is A, and clicking it starts loading A's contents.
		assertTrue(list.getView(1, null, chooser.getListView()).performClick());
		// The list shows the old folder until the new one has loaded.
		assertEquals(Arrays.asList("> ..", "> A", "   b"), rowTexts(chooser));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("> ..", "   x"), rowTexts(chooser));
		// Row 1 is now x, and its use-directory button returns x's path as the result.
		assertTrue(list.getView(1, null, chooser.getListView()).findViewById(R.id.useDirectoryButton).performClick());

		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		// The chooser's result intent is passed by hand to the configure screen, which puts the
		// path into the folder field.
		shadowOf(configure).receiveResult(browse.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
		assertEquals(new File(root, "A/x").getPath(),
				((EditText) configure.findViewById(R.id.photoDirectoryEditText)).getText().toString());
	}

	/**
	 * Builds every row view and reads its directory label, so the asserts compare what the list
	 * displays.
	 */
	private static List<String> rowTexts(DirectoryChooser chooser) {
		ListAdapter list = chooser.getListAdapter();
		String[] texts = new String[list.getCount()];
		for (int i = 0; i < texts.length; i++) {
			View row = list.getView(i, null, chooser.getListView());
			texts[i] = ((TextView) row.findViewById(R.id.listDirectoryText)).getText().toString();
		}
		return Arrays.asList(texts);
	}

	@Test
	public void bannedFilesAreListedViewedAndRemoved() throws Exception {
		// Banned files are stored for the whole app, not for one widget.
		persistence().addBannedFile("/pics/one.jpg");
		persistence().addBannedFile("/pics/two.jpg");
		BannedFileListActivity banned = open(BannedFileListActivity.class, new Intent(app, BannedFileListActivity.class));
		ListAdapter list = banned.getListAdapter();
		assertEquals(2, list.getCount());
		// Row 0 holds the first file added.
		View first = list.getView(0, null, banned.getListView());
		assertEquals("/pics/one.jpg", ((TextView) first.findViewById(R.id.bannedListFileText)).getText().toString());

		assertTrue(first.findViewById(R.id.bannedListViewItemButton).performClick());
		assertEquals(Uri.fromFile(new File("/pics/one.jpg")), shadowOf(app).getNextStartedActivity().getData());

		// Checking a row marks it; Remove then drops only the checked files, toasts how many were
		// removed and closes the list.
		assertTrue(first.findViewById(R.id.bannedListCheckbox).performClick());
		click(banned, R.id.bannedRemoveButton);
		assertEquals(Arrays.asList("/pics/two.jpg"), Arrays.asList(persistence().getBannedFilenames()));
		assertEquals("1 file was removed from the banned list", ShadowToast.getTextOfLatestToast());
		assertTrue(banned.isFinishing());
	}

	@Test
	public void sizesScreenShowsAndWritesWhichSizesAreOffered() throws Exception {
		PackageManager packages = app.getPackageManager();
		ComponentName size3x3 = new ComponentName(app, PhotoGalleryWidget3x3.class);
		ComponentName size2x2 = new ComponentName(app, PhotoGalleryWidget2x2.class);
		// 3x3 is disabled and 2x2 is left at its manifest default, so the boxes must mirror the
		// package manager on open.
		packages.setComponentEnabledSetting(size3x3, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		SizesConfigurationActivity sizes = open(SizesConfigurationActivity.class, new Intent(app, SizesConfigurationActivity.class));
		CheckBox box22 = sizes.findViewById(R.id.box22);
		CheckBox box33 = sizes.findViewById(R.id.box33);
		assertTrue(box22.isChecked());
		assertFalse(box33.isChecked());
		// The 1x1 box is shown but cannot be changed.
		assertFalse(sizes.findViewById(R.id.box11).isEnabled());

		// The clicks flip both boxes, and Save writes each box to its component's enabled setting.
		box22.performClick();
		box33.performClick();
		click(sizes, R.id.saveSizesButton);

		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(size2x2));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(size3x3));
		assertTrue(sizes.isFinishing());
	}

	@Test
	public void aFileThatCannotBeDecodedShowsTheErrorScreen() throws Exception {
		File folder = tmp.newFolder();
		try (FileOutputStream out = new FileOutputStream(new File(folder, "broken.jpg"))) {
			// Bytes no decoder accepts under a .jpg name, so the file is still listed under the
			// default mask.
			out.write("not a picture".getBytes());
		}
		int appWidgetId = configuredWidget(PhotoGalleryWidget4x2.class, folder);

		View widget = widgetView(appWidgetId);
		// The error layout offers skip and setup but no view button, and shows a 1-pixel-wide
		// bitmap in place of a picture.
		assertNotNull(widget.findViewById(R.id.skipButton));
		assertNotNull(widget.findViewById(R.id.setupButton));
		assertNull(widget.findViewById(R.id.viewButton));
		assertEquals(1, shownBitmap(widget).getWidth());
	}

	@Test
	public void removingAWidgetDeletesItsCropAndSettings() throws Exception {
		int appWidgetId = placeWidget(PhotoGalleryWidget2x2.class);
		// The file is named after the widget id and stored as the widget's single picture.
		File crop = picture(tmp.getRoot(), appWidgetId + ".jpg", 20, 20, Color.BLUE);
		storeSettings(appWidgetId, crop);

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(app, PhotoGalleryWidget2x2.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
		deliver();

		// Deleting the widget also deletes that file, along with its settings.
		assertFalse(crop.exists());
		assertFalse(persistence().isConfigured(appWidgetId));
		assertNull(persistence().getSavedPhotoOrDirectory(appWidgetId));
	}
}

/*
 * Drives the widget's configure screen through inputs it must refuse and through the ways it can
 * be left without saving. Each case places a fresh widget, gives the screen a folder, an empty
 * interval or a picker answer, then checks the toast, the picture-count text, whether the activity
 * stays open or finishes cancelled, and that Persistence does not mark the widget as configured.
 * In the last test the picker answers while no crop file exists, and Save must stay disabled.
 */
package com.elneria.photogallerywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ConfigureScreenTest extends WidgetHarness {

	@Test
	public void aFolderThatCannotBeUsedKeepsTheScreenOpenWithItsMessage() throws Exception {
		String missing = tmp.getRoot() + "/missing";
		String empty = tmp.newFolder("empty").getPath();
		// Each row holds the folder typed in, the expected toast and the expected count-line text.
		// The /sdcard path gets the SD-card hint, the missing path under the temporary root gets
		// the no-directory hint, and the empty folder exists but holds no pictures, so its count
		// reads 0.
		String[][] cases = {
				{"/sdcard/no-such-folder", "Invalid directory: /sdcard/no-such-folder\n(is SD card available?)",
						"(directory invalid or mounted)"},
				{missing, "Invalid directory: " + missing + "\n(no directory found at this path)", "(directory invalid or mounted)"},
				{empty, "Directory contains no pictures: " + empty, "0 pics in directory"}};
		for (String[] c : cases) {
			// A new widget id for every row keeps the isConfigured check about that row alone.
			int appWidgetId = placeWidget(PhotoGalleryWidget2x2.class);
			PhotoGalleryWidgetConfigure configure = configureCycle(appWidgetId, new java.io.File(c[0]));
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			assertEquals(c[2], ((TextView) configure.findViewById(R.id.fileCountText)).getText().toString());
			assertFalse(configure.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
			assertFalse(persistence().isConfigured(appWidgetId));
		}

		int appWidgetId = placeWidget(PhotoGalleryWidget2x2.class);
		PhotoGalleryWidgetConfigure configure = openInCycleMode(appWidgetId, tmp.getRoot());
		((EditText) configure.findViewById(R.id.timeBetweenEditText)).setText("");
		click(configure, R.id.saveSettingsButton);
		assertEquals("Invalid time between pictures", ShadowToast.getTextOfLatestToast());
		assertFalse(configure.isFinishing());
		assertFalse(persistence().isConfigured(appWidgetId));
	}

	@Test
	public void withoutAWidgetIdOrLeftWithBackTheScreenIsCancelled() throws Exception {
		// This intent has no widget id extra, so the screen finishes at once with RESULT_CANCELED.
		PhotoGalleryWidgetConfigure noId = open(PhotoGalleryWidgetConfigure.class, new Intent(app, PhotoGalleryWidgetConfigure.class));
		assertTrue(noId.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());

		int appWidgetId = placeWidget(PhotoGalleryWidget2x2.class);
		PhotoGalleryWidgetConfigure configure = open(PhotoGalleryWidgetConfigure.class, launcherConfigureIntent(appWidgetId));
		((EditText) configure.findViewById(R.id.photoDirectoryEditText)).setText(tmp.getRoot().getPath());
		// Back cancels even after a valid folder has been typed, and nothing is stored.
		configure.onBackPressed();
		assertTrue(configure.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
		assertFalse(persistence().isConfigured(appWidgetId));
	}

	@Test
	public void aPickerThatWritesNoCropLeavesSaveDisabled() throws Exception {
		int appWidgetId = placeWidget(PhotoGalleryWidget2x2.class);
		// Deletes any crop left at this widget's crop path, so the picker answer below finds no
		// file.
		new java.io.File("/sdcard/pgw_crops/" + appWidgetId + ".jpg").delete();
		PhotoGalleryWidgetConfigure configure = open(PhotoGalleryWidgetConfigure.class, launcherConfigureIntent(appWidgetId));
		click(configure, R.id.choosePictureButton);
		Intent pick = shadowOf(configure).getNextStartedActivityForResult().intent;
		// RESULT_OK with an empty intent while the crop file is absent: the screen shows the save
		// problem and keeps Save off.
		shadowOf(configure).receiveResult(pick, Activity.RESULT_OK, new Intent());
		assertEquals("There was a problem saving the cropped image", ShadowToast.getTextOfLatestToast());
		assertFalse(configure.findViewById(R.id.saveSettingsButton).isEnabled());
	}
}

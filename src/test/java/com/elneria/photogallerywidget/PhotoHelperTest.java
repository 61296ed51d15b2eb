/*
 * Checks how PhotoHelper picks the next picture for a widget: no repeats until every picture has
 * been shown, banned files are never chosen and null comes back once none are left. It also checks
 * where the folder browser starts. Settings are stored for widget id 1, and one helper instance is
 * reused across picks.
 */
package com.elneria.photogallerywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PhotoHelperTest extends WidgetHarness {

	private File folderOf(int count) throws Exception {
		File folder = tmp.newFolder();
		for (int i = 0; i < count; i++) {
			picture(folder, i + ".jpg", 4, 4, Color.RED);
		}
		return folder;
	}

	@Test
	public void recentPicturesAreAvoidedUntilAllHaveBeenShown() throws Exception {
		// Three pictures, so three picks must cover them all.
		storeSettings(1, folderOf(3));
		PhotoHelper helper = new PhotoHelper(app, 1);
		Set<String> shown = new HashSet<>();
		String first = helper.getRandomPhotoFilename();
		shown.add(first);
		shown.add(helper.getRandomPhotoFilename());
		shown.add(helper.getRandomPhotoFilename());
		assertEquals(3, shown.size());
		// All are recent now: the one shown longest ago comes back first.
		assertEquals(first, helper.getRandomPhotoFilename());
	}

	@Test
	public void bannedPicturesAreNeverChosen() throws Exception {
		File folder = folderOf(2);
		storeSettings(1, folder);
		PhotoHelper helper = new PhotoHelper(app, 1);
		String first = helper.getRandomPhotoFilename();
		// The ban is seen by the same helper instance without rebuilding it.
		persistence().addBannedFile(first);
		for (int i = 0; i < 5; i++) {
			assertTrue(!first.equals(helper.getRandomPhotoFilename()));
		}
		persistence().addBannedFile(new File(folder, "0.jpg").getPath());
		persistence().addBannedFile(new File(folder, "1.jpg").getPath());
		// With every picture banned there is nothing to choose, and null is returned.
		assertNull(helper.getRandomPhotoFilename());
	}

	@Test
	public void theStartingFolderFallsBackToThePreviousOneThenToAnExistingOne() throws Exception {
		File saved = tmp.newFolder("saved");
		// Even with nothing saved for widget 1, the starting point is an existing directory.
		assertTrue(FileOperations.isDirectory(PhotoHelper.getStartingDirectory(app, 1)));

		persistence().setPhotoOrDirectory(1, saved.getPath());
		// Widget 2 holds a crop path, which is not a folder, so it falls back to the previous
		// folder that the line above saved.
		persistence().setPhotoOrDirectory(2, "/sdcard/pgw_crops/2.jpg");
		assertEquals(saved.getPath(), PhotoHelper.getStartingDirectory(app, 1));
		assertEquals(saved.getPath(), PhotoHelper.getStartingDirectory(app, 2));
	}
}

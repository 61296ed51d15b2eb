/*
 * Checks Persistence rules that the other tests rely on: how an interval and its unit become
 * seconds, that rewriting the banned list shorter leaves no old entries, and which settings
 * survive the removal of one widget. Widget id 1 is used directly, without placing a widget.
 */
package com.elneria.photogallerywidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PersistenceTest extends WidgetHarness {

	@Test
	public void theIntervalIsCountedInSecondsForItsUnit() {
		Persistence persistence = persistence();
		// An interval that was never set reads as 30 minutes.
		assertEquals(30 * 60, persistence.getSecondsDelta(1));
		int[][] cases = {{Persistence.INTERVAL_MINUTES, 7 * 60}, {Persistence.INTERVAL_HOURS, 7 * 3600},
				{Persistence.INTERVAL_SECONDS, 7}, {9, 0}};
		for (int[] c : cases) {
			persistence.setInterval(1, 7, c[0]);
			assertEquals(c[1], persistence.getSecondsDelta(1));
		}
	}

	@Test
	public void theBannedListKeepsItsCountWhenRewrittenShorter() {
		Persistence persistence = persistence();
		persistence.addBannedFile("/a.jpg");
		persistence.addBannedFile("/b.jpg");
		persistence.addBannedFile("/c.jpg");
		// Three files stored, then rewritten as one: reads must return only /c.jpg, with neither
		// /a.jpg nor /b.jpg.
		persistence.setBannedFiles(Arrays.asList("/c.jpg"));
		assertArrayEquals(new String[] {"/c.jpg"}, persistence.getBannedFilenames());
		assertTrue(persistence.containsBannedFile("/c.jpg"));
		assertFalse(persistence.containsBannedFile("/b.jpg"));
	}

	@Test
	public void removingAWidgetKeepsTheSettingsAllWidgetsShare() throws Exception {
		Persistence persistence = persistence();
		String folder = tmp.newFolder().getPath();
		persistence.setPhotoOrDirectory(1, folder);
		persistence.setInterval(1, 5, Persistence.INTERVAL_HOURS);
		persistence.setRecursive(1, true);
		persistence.setShowBorder(1, false);
		persistence.setConfigured(1);
		persistence.setPictureFileTypes(PictureFileType.PNG);
		persistence.addBannedFile("/a.jpg");

		// Removal resets this widget's values to their defaults. The previous folder, the file
		// types and the banned list are shared by all widgets, so they stay.
		persistence.removeWidgetConfig(1);

		assertFalse(persistence.isConfigured(1));
		assertNull(persistence.getSavedPhotoOrDirectory(1));
		assertEquals(30 * 60, persistence.getSecondsDelta(1));
		assertFalse(persistence.isRecursive(1));
		assertTrue(persistence.isShowBorder(1));
		assertEquals(folder, persistence.getPreviousPhotoDirectory());
		assertEquals(PictureFileType.PNG, persistence.getPictureFileTypes());
		assertArrayEquals(new String[] {"/a.jpg"}, persistence.getBannedFilenames());
	}
}

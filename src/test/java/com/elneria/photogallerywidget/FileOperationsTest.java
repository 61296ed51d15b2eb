/*
 * Checks that FileOperations.getPicsInDirectory filters files by the PictureFileType bit mask,
 * enters subfolders only when recursive, always skips the thumbnail folders, and throws for a
 * folder it cannot list. The names helper strips the folder prefix and sorts the result, so the
 * asserts hold in any listing order.
 */
package com.elneria.photogallerywidget;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class FileOperationsTest extends WidgetHarness {

	private List<String> names(File folder, boolean recursive, int types) throws Exception {
		List<String> paths = FileOperations.getPicsInDirectory(folder, recursive, types);
		String[] names = new String[paths.size()];
		for (int i = 0; i < names.length; i++) {
			// The +1 drops the separator after the folder path, so "<folder>/sub/e.jpg" becomes
			// "sub/e.jpg".
			names[i] = paths.get(i).substring(folder.getPath().length() + 1);
		}
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	public void picturesAreListedByTypeAndSubfoldersOnlyWhenRecursive() throws Exception {
		File folder = tmp.newFolder();
		for (String name : new String[] {"a.JPG", "b.jpeg", "c.png", "d.gif", "sub/e.jpg", "sub/deeper/f.png",
				".thumbnails/g.jpg", "sub/.Thumbnails/h.jpg"}) {
			new File(folder, name).getParentFile().mkdirs();
			picture(folder, name, 4, 4, Color.RED);
		}
		// A directory named like a JPEG must not be listed as a picture.
		new File(folder, "folder.jpg").mkdir();

		// Matching ignores case ("a.JPG") and accepts "jpeg", while d.gif matches neither mask.
		assertEquals(Arrays.asList("a.JPG", "b.jpeg"), names(folder, false, PictureFileType.JPG));
		assertEquals(Arrays.asList("c.png"), names(folder, false, PictureFileType.PNG));
		assertEquals(Arrays.asList("a.JPG", "b.jpeg", "c.png", "sub/deeper/f.png", "sub/e.jpg"),
				names(folder, true, PictureFileType.JPG | PictureFileType.PNG));
		// A mask of 0 selects no type, so nothing is listed, even with recursion.
		assertEquals(Collections.emptyList(), names(folder, true, 0));
	}

	@Test(expected = FileOperations.UnableToReadDirectoryException.class)
	public void aFolderThatCannotBeListedIsAnError() throws Exception {
		FileOperations.getPicsInDirectory(new File(tmp.getRoot(), "missing"), true, PictureFileType.JPG);
	}
}

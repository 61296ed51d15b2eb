/*
 * Checks PhotoResizer, which decodes a picture file, applies its EXIF orientation and scales it to
 * a frame. One test calls the private calculateSampleSize by reflection. The others go through
 * createResizedBitmap and read the size, orientation and corner colour of the result.
 */
package com.elneria.photogallerywidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

public class PhotoResizerTest extends WidgetHarness {

	private Bitmap resized(int width, int height, int frameWidth, int frameHeight) throws Exception {
		File file = picture(tmp.getRoot(), width + "x" + height + ".png", width, height, Color.RED);
		return new PhotoResizer(file.getPath(), frameWidth, frameHeight).createResizedBitmap();
	}

	/**
	 * Rewrites only the EXIF orientation tag of the file in place, leaving the stored pixels as
	 * they were.
	 */
	private static void setOrientation(File jpg, int orientation) throws Exception {
		ExifInterface exif = new ExifInterface(jpg.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
	}

	@Test
	public void sampleSizeIsThePowerOfTwoAtOrBelowTheSmallerRatioRoundedUp() throws Exception {
		// A private method reached by reflection, so renaming it breaks this test only at run
		// time.
		Method sampleSize = PhotoResizer.class.getDeclaredMethod("calculateSampleSize");
		sampleSize.setAccessible(true);
		// ratios 6 and 8: the smaller, 6, gives 4; ratio 3.3 rounds up to 4; a smaller picture 1;
		// turned a quarter, 800x200 stands as 200x800: ratios 2 and 32 give 2
		int[][] cases = {{600, 400, 100, 50, 1, 4}, {1000, 1000, 300, 300, 1, 4}, {50, 50, 100, 100, 1, 1},
				{800, 200, 100, 25, 6, 2}};
		// Each row gives picture width, height, frame width, frame height, EXIF orientation and
		// the expected sample size.
		for (int[] c : cases) {
			File file = picture(tmp.getRoot(), c[0] + "x" + c[1] + ".jpg", c[0], c[1], Color.RED);
			setOrientation(file, c[4]);
			assertEquals(c[5], sampleSize.invoke(new PhotoResizer(file.getPath(), c[2], c[3])));
		}
	}

	@Test
	public void exifOrientationTurnsThePicture() throws Exception {
		// orientation, portrait result, top-left colour of a picture whose left half is red
		Object[][] cases = {{1, false, Color.RED}, {3, false, Color.BLUE}, {5, true, Color.RED},
				{6, true, Color.RED}, {7, true, Color.BLUE}, {8, true, Color.BLUE}};
		for (Object[] c : cases) {
			// 80x40 with the left 40x40 square red. The top-left colour and whether the result is
			// taller than wide show how it was turned or mirrored.
			Bitmap halves = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
			halves.eraseColor(Color.BLUE);
			Paint red = new Paint();
			red.setColor(Color.RED);
			new Canvas(halves).drawRect(0, 0, 40, 40, red);
			File file = new File(tmp.getRoot(), "turned" + c[0] + ".jpg");
			try (FileOutputStream out = new FileOutputStream(file)) {
				halves.compress(Bitmap.CompressFormat.JPEG, 95, out);
			}
			setOrientation(file, (int) c[0]);

			Bitmap shown = new PhotoResizer(file.getPath(), 100, 100).createResizedBitmap();
			String what = "orientation " + c[0];
			assertEquals(what, c[1], shown.getHeight() > shown.getWidth());
			int pixel = shown.getPixel(3, 3);
			assertEquals(what, (int) c[2] == Color.RED, Color.red(pixel) > Color.blue(pixel));
		}
	}

	@Test
	public void thePictureFillsTheFrameKeepingItsShape() throws Exception {
		// The larger scale factor is used, so the frame is covered. 200x100 into 30x25 takes
		// max(30/200, 25/100) = 0.25, giving 50x25; 100x200 takes 0.3, giving 30x60.
		Bitmap wide = resized(200, 100, 30, 25);
		assertEquals(50, wide.getWidth());
		assertEquals(25, wide.getHeight());
		Bitmap tall = resized(100, 200, 30, 25);
		assertEquals(30, tall.getWidth());
		assertEquals(60, tall.getHeight());
	}

	@Test
	public void thePixelCountIsCappedForTheWidget() throws Exception {
		// 500x500 is kept as it is. 1000x1000 is cut to 477x477, with the square shape kept.
		Bitmap underCap = resized(100, 100, 500, 500);
		assertEquals(500, underCap.getWidth());
		Bitmap capped = resized(100, 100, 1000, 1000);
		assertEquals(477, capped.getWidth());
		assertEquals(477, capped.getHeight());
	}

	@Test
	public void aPictureThatAlreadyFitsTheFrameIsShownUnrecycled() throws Exception {
		// The frame matches the picture, so no scaling is needed, and the bitmap returned must
		// still be usable.
		assertFalse(resized(64, 48, 64, 48).isRecycled());
	}
}

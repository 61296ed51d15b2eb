package com.elneria.photogallerywidget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * Responsible for manipulating the Bitmap object, including resizing and rotation.
 * Supports creating single-use instances of the class (which operates on the file) in order
 * to stuff the starting point, instead of passing around lots of arguments.
 */
public class PhotoResizer {
	private static final String TAG = "PhotoResizer";
	
	// Upper bound on the number of pixels in a bitmap sent to the widget
	private static final int MAX_PHOTO_PIXELS = 252000;
	
	public static class UnableToDecodeFileException extends Exception {}
	
	/**
	 * Shared 1x1 placeholder shown when a photo cannot be loaded.
	 */
	public static final Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565); 

	/** Path to the file */
	final String filename;
	
	final int frameWidth;
	final int frameHeight;

	/** Basically 1 normal value, 8=ccw 90, 6=cw 90, 3=180; see EXIF spec in ExifInterface */
	final int orientation;
	
	/** If we've rotated 90 degrees, swap our code's representation of x and y */
	final boolean switchDimensions;
	/** Number of degrees to rotate the image */
	final int rotationDegrees;

	public PhotoResizer(String filename, int frameWidth, int frameHeight) { 
		this.filename = filename;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		
		this.orientation = determineOrientation();

		// EXIF orientations 5 to 8 (transpose, rotate 90, transverse, rotate 270) all turn the
		// image a quarter, so width and height trade places. Undefined (0) and the missing-tag
		// value -1 stay unswapped.
		this.switchDimensions = orientation > ExifInterface.ORIENTATION_FLIP_VERTICAL;
		this.rotationDegrees = rotationValue(orientation);
	}
	
	private int determineOrientation() {
		int orientationTag;
		try {
			ExifInterface exif = new ExifInterface(filename);
			// -1 is returned when the tag is absent. rotationValue maps it to 0, so such files are
			// neither rotated nor swapped.
			orientationTag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
			Log.d(TAG, "orientation tag of " + filename + ": " + orientationTag);
   		} catch (IOException ioe) {
			Log.e(TAG, "unable to read file orientation of " + filename, ioe);
			// On a read failure the image is treated as upright rather than failing the whole
			// resize.
			orientationTag = ExifInterface.ORIENTATION_UNDEFINED;
		}
		return orientationTag;
	}

	/**
	 * Only an angle is derived. The mirrored orientations map to the same angle as a plain
	 * rotation, and no flip is applied.
	 */
	private static int rotationValue(int orientation) {
		int degrees;
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			degrees = 90;
			break;
		case ExifInterface.ORIENTATION_TRANSPOSE:
			degrees = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degrees = -90;
			break;
		case ExifInterface.ORIENTATION_TRANSVERSE:
			degrees = -90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degrees = 180;
			break;
		case ExifInterface.ORIENTATION_FLIP_VERTICAL:
			degrees = 180;
			break;
		default:
			degrees = 0;
		}
		return degrees;
	}
	
	/**
	 * 
	 * @return A resized bitmap
	 * @throws UnableToDecodeFileException if the file could not be decoded
	 */
	public Bitmap createResizedBitmap() throws UnableToDecodeFileException {
		int sampleSize = calculateSampleSize();
		Bitmap bmp = decodeFileUsingSampling(sampleSize);
		Bitmap resizedBmp = createResizedBmpForFrame(bmp);
		// The sampled bitmap is only needed until the scaled copy exists. When no scaling is needed
		// createScaledBitmap hands back the same bitmap, which is then the result.
		if (resizedBmp != bmp) {
			bmp.recycle();
		}
		return resizedBmp;
	}
	
	private int calculateSampleSize() {
		// The sample size is the number of pixels in either dimension that correspond to 
		// a single pixel in the bitmap
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Reads only the header dimensions; no pixel memory is allocated.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, opts);
		int pictureHeight = opts.outHeight;
		int pictureWidth = opts.outWidth;
		// Compare against the frame in displayed orientation, after rotation.
		if (switchDimensions) {
			pictureWidth = opts.outHeight;
			pictureHeight = opts.outWidth;
		}

		// use the smaller of the two ratios between the picture and the frame
		double widthSampleSize = pictureWidth / (double) frameWidth;
		double heightSampleSize = pictureHeight / (double) frameHeight;
		// Result is the largest power of 2 not above ceil(min ratio). Example: a 3000x2000 picture
		// and a 300x250 frame give ratios 10 and 8, so 8. A ratio of 6 gives 4. A ratio of 0 gives
		// 0, which BitmapFactory treats as no subsampling.
		int sampleSize = (int) Math.ceil(Math.min(widthSampleSize, heightSampleSize));
		
		// round down to a power of 2
		int powerOf2sampleSize = 1;
		while (powerOf2sampleSize <= sampleSize) {
			powerOf2sampleSize *= 2;
		}
		powerOf2sampleSize /= 2;
		
		return powerOf2sampleSize;
	}
	/**
	 * 
	 * @param sampleSize  The number of pixels in either dimension that correspond to a single pixel in the result Bitmap 
	 * @return The decoded bitmap, rotated according to the EXIF orientation
	 */
	private Bitmap decodeFileUsingSampling(int sampleSize) throws UnableToDecodeFileException {
		BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
		decodeOpts.inDither = true;
		// RGB_565 uses 2 bytes per pixel and has no alpha.
		decodeOpts.inPreferredConfig = Bitmap.Config.RGB_565;
		decodeOpts.inSampleSize = sampleSize;
		Bitmap bmp = BitmapFactory.decodeFile(filename, decodeOpts);
		if (bmp == null) {
			throw new UnableToDecodeFileException();
		}
		
		Bitmap bitmap;
		if (rotationDegrees != 0) {
			// can't rotate with BitmapFactory.Options as far as I can tell
			Matrix matrix = new Matrix();
			matrix.postRotate(rotationDegrees);
			// Rotation produces a new bitmap, so the unrotated one is recycled right after.
			bitmap = Bitmap.createBitmap(bmp , 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
			bmp.recycle();
		}
		else {
			bitmap = bmp;
		}
		return bitmap;
	}
	private Bitmap createResizedBmpForFrame(Bitmap baseBitmap) {
		int newPicHeight;
		int newPicWidth;
		// Fills the frame: a relatively wider picture takes the frame height and overflows in
		// width. Example: a 300x250 frame and a 2000x1000 picture give 500x250.
		if (tooWideForFrame(baseBitmap)) {
			newPicHeight = frameHeight;
			newPicWidth = (int) ((double) newPicHeight * baseBitmap.getWidth() / baseBitmap.getHeight());
		}
		else {
			newPicWidth = frameWidth;
			newPicHeight = (int) ((double) newPicWidth * baseBitmap.getHeight() / baseBitmap.getWidth());
		}
		
		// iteratively reduce the picture size until it's small enough to send to the widget
		while (newPicWidth * newPicHeight > MAX_PHOTO_PIXELS) {
			newPicWidth = (int) (newPicWidth * 0.9);
			newPicHeight = (int) (newPicHeight * 0.9);
		}
		Bitmap resizedBmp = Bitmap.createScaledBitmap(baseBitmap, newPicWidth, newPicHeight, true);
		return resizedBmp;
	}

	private boolean tooWideForFrame(Bitmap picture) {
		double picWtoH = (double) picture.getWidth() / picture.getHeight();
		double frameWtoH = (double) frameWidth / frameHeight;
		return picWtoH > frameWtoH;
	}
}

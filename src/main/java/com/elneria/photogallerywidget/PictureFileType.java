package com.elneria.photogallerywidget;

/**
 * Constants and logic for the image types we use.
 */
public class PictureFileType {
	/**
	 * Distinct bit flags, so both types can be combined in one int with |.
	 */
	public static final int JPG = 0x01;
	public static final int PNG = 0x10;
	
	public static boolean showJPG(int picFileTypes) {
		return (picFileTypes & JPG) != 0;
	}
	public static boolean showPNG(int picFileTypes) {
		return (picFileTypes & PNG) != 0;
	}
}

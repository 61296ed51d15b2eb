/*
 * Registers a widget size with all behaviour inherited from BaseWidget.
 */
package com.elneria.photogallerywidget;

public class PhotoGalleryWidget5x3 extends BaseWidget {
}

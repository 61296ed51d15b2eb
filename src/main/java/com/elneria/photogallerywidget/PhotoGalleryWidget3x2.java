/*
 * Registers a widget size with all behaviour inherited from BaseWidget.
 */
package com.elneria.photogallerywidget;

public class PhotoGalleryWidget3x2 extends BaseWidget {
}

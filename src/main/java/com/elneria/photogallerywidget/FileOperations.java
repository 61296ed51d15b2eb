package com.elneria.photogallerywidget;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Static helpers for path checks and for listing pictures.
 */
public class FileOperations {
    
    /**
     * Both a null path and a nonexistent path give false.
     */
    public static boolean isDirectory(String fileName) {
        if (fileName == null) return false;
        
        return new File(fileName).isDirectory();
    }
    
    /**
     * The check is by name only and ignores case, so "A.JPG" and "b.jpeg" both match; the file is
     * never opened.
     */
    public static boolean isJpg(String fileName) {
        return fileName != null &&
               (fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg"));
    }
    
    public static boolean isPng(String fileName) {
        return fileName != null &&
               fileName.toLowerCase().endsWith(".png");
    }

    /**
     * Only a directory named ".thumbnails", in any case, is skipped.
     */
    private static boolean isNonThumbnailDirectory(File chosenFile) {
        return chosenFile.isDirectory() &&
                !(".thumbnails".equals(chosenFile.getName().toLowerCase()));
    }

    /**
     * Returns pictures in a given directory
     * @param startingDirectory directory to search
     * @param isRecursive whether to descend into subdirectories (except thumbnail ones)
     * @param pictureFileTypes which picture file types to include
     * @return absolute paths of the matching pictures
     * @throws UnableToReadDirectoryException if a directory's contents can't be listed
     */
    public static List<String> getPicsInDirectory(File startingDirectory, boolean isRecursive, int pictureFileTypes) throws UnableToReadDirectoryException {
        
        List<String> allPics = new LinkedList<String>();
        
        final File[] contents = startingDirectory.listFiles();
        // listFiles gives null for an unreadable path or a non-directory. A failure in any
        // subdirectory aborts the whole scan instead of returning partial results.
        if (contents == null) {
            throw new UnableToReadDirectoryException();
        }
        for (final File chosenFile : contents) {
            if (isPic(chosenFile, pictureFileTypes)) {
                allPics.add(chosenFile.getAbsolutePath());
            } else if (isRecursive && isNonThumbnailDirectory(chosenFile)) {
                final List<String> subDirFiles = getPicsInDirectory(chosenFile, true, pictureFileTypes);
                allPics.addAll(subDirFiles);
            }
        }
        
        return allPics;
    }

    private static boolean isPic(File chosenFile, int pictureFileTypes) {
        
        // Simply see if we're configured to show this file type
        
        boolean result = false;
        // A directory never counts as a picture, even with a picture-like name. JPG is tested
        // before PNG.
        if (!chosenFile.isDirectory()) {
            if (PictureFileType.showJPG(pictureFileTypes) && isJpg(chosenFile.getName())) {
                result = true;
            } else if (PictureFileType.showPNG(pictureFileTypes) && isPng(chosenFile.getName())) {
                result = true;
            }
        }
        
        return result;
    }
    
    public static class UnableToReadDirectoryException extends Exception { }
}

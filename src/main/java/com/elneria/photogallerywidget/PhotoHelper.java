/*
 * Picks a random picture path for one widget from its directory, skipping banned files and
 * avoiding recent picks. The constructor takes a snapshot of the directory, the recursive flag and
 * the file types from Persistence. Recent picks are kept in a static synchronized list shared by
 * every instance, capped at 30 entries; a pick is retried up to 30 times to find one not in that
 * list, then falls back to the oldest recent pick that is still valid. getStartingDirectory is
 * also used by the configuration screen to fill its directory field.
 */
package com.elneria.photogallerywidget;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class PhotoHelper {
	
	private static final String TAG = "PhotoHelper";
	
	private File mBaseDirectory;
	private boolean mSearchRecursive;
	private Persistence mPersistence;
	private int mPicFileTypes;
	
	private static final int MAX_PAST_LIST_SIZE = 30;
	private static final int MAX_TRIES = 30;
	// for random number generation.
	private static Random random = new Random();
	/**
	 * Static, so the history is shared by all instances in the process; oldest picks sit at the
	 * front, newest at the end.
	 */
	private static List<String> pastRandomResults = Collections.synchronizedList(new LinkedList<String>());
	/**
	 * Starts at -1 so the first call purges banned names from the history, even when the banned
	 * array is empty.
	 */
	private static int previousBannedCount = -1;

	private static final String[] POSSIBLE_PHOTO_DIRS = {
			"/sdcard/DCIM/Camera",
			"/sdcard/DCIM",
			"/emmc/DCIM/100MEDIA",
			"/emmc/DCIM",
			"/sdcard",
			"/emmc",
	};
	
	public PhotoHelper(Context context, int appWidgetId) {
		mPersistence = Persistence.getInstance(context);
		
		String startingDir = getStartingDirectory(context, appWidgetId);
		
		mBaseDirectory = new File(startingDir);
		mSearchRecursive = mPersistence.isRecursive(appWidgetId);
		mPicFileTypes = mPersistence.getPictureFileTypes();
	}
	
	public String getPhotoDirectory() {
		return mBaseDirectory.getAbsolutePath();
	}
	
	public static String getStartingDirectory(Context context, int appWidgetId) {
		Persistence persistence = Persistence.getInstance(context);
		
		String savedDirectory = persistence.getSavedPhotoOrDirectory(appWidgetId);
		
		// Falls back in order: the saved value if it is a directory, else the previous photo
		// directory as stored, else the first candidate that exists, else "/".
		if (savedDirectory == null || !FileOperations.isDirectory(savedDirectory)) {
			String previousPhotoDirectory = persistence.getPreviousPhotoDirectory();
			if (previousPhotoDirectory == null) {
				for (String dir : POSSIBLE_PHOTO_DIRS) {
					if (FileOperations.isDirectory(dir)) {
						return dir;
					}
				}
				savedDirectory = "/";
			} else {
				savedDirectory = previousPhotoDirectory;
			}
		}
		
		return savedDirectory;
	}
	
	/**
	 * @return A complete path +filename (not just the filename)
	 */
	public String getRandomPhotoFilename() {
		String randomFilename = null;
		try {
			List<String> children = FileOperations.getPicsInDirectory(mBaseDirectory, mSearchRecursive, mPicFileTypes);
		
			if (!children.isEmpty()) {
				String[] bannedItems = mPersistence.getBannedFilenames();
				ArrayList<String> validFilenames = removeBannedItemsFromList(children, bannedItems);
				
				if (validFilenames.size() == 0) {
					Log.w(TAG, "No picture files (which have not been banned) in directory: " + mBaseDirectory +
							" - children size: " + children.size() + " and bannedItems size: " + bannedItems.length +
							" and mPicFileTypes: " + mPicFileTypes);
				} else {
					randomFilename = getAndSaveRandomFilenameFromList(validFilenames);
				}
			} else {
				Log.e(TAG, "unable to get random filename for directoryName: "
						+ mBaseDirectory.getAbsolutePath() + ", empty children");
			}
		} catch (FileOperations.UnableToReadDirectoryException utrde) {
			Log.e(TAG, "unable to get random filename for directoryName: "
					+ mBaseDirectory.getAbsolutePath() + ", utrde: " + utrde);
		}
		return randomFilename;
	}

	/**
	 * When the number of banned items has grown, the banned items are also
	 * removed from the static past list.
	 * @return A list of items from original which are not present in banned.
	 */
	private static ArrayList<String> removeBannedItemsFromList(List<String> original, String[] banned) {
		List<String> bannedList = Arrays.asList(banned);
		
		ArrayList<String> goodItems = new ArrayList<String>();
		for (String item : original) {
			if (!bannedList.contains(item)) {
				goodItems.add(item);
			}
		}
		
		// Purges only when the banned count grew, e.g. going from 3 to 4 banned names removes all
		// 4 from the history; a shrinking count never purges and leaves the recorded count at its
		// higher value.
		if (banned.length > previousBannedCount) {
			// more items have been banned
			
			for (String bannedItem : banned) {
				pastRandomResults.remove(bannedItem);
			}
			
			previousBannedCount = banned.length;
		}
		return goodItems;
	}

	private static String getAndSaveRandomFilenameFromList(ArrayList<String> validFilenames) {
		String randomFilename = getRandomFilename(validFilenames);
		
		saveResultToPastList(randomFilename);

		return randomFilename;
	}
	
	private static String getRandomFilename(ArrayList<String> validFilenames) {
		// Each try is an independent draw; when most valid names are recent picks, all 30 tries
		// may hit the history and the fallback below is used.
		for (int i = 0; i < MAX_TRIES; i++) {
			String randomFilename = getItemAtRandom(validFilenames);
			
			if (!pastRandomResults.contains(randomFilename)) {
				return randomFilename;
			}
		}
		
		// Walks the history from oldest to newest, so this returns the least recently picked name
		// that is still valid.
		String randomFilename = getEarliestValidPastItem(validFilenames);
		return randomFilename;
	}
	
	private static String getItemAtRandom(ArrayList<String> elements) {
		int randomIndex = random.nextInt(elements.size());
		return elements.get(randomIndex);
	}
	
	private static String getEarliestValidPastItem(ArrayList<String> validFilenames) {
		for (String pastResult : pastRandomResults) {
			if (validFilenames.contains(pastResult)) {
				return pastResult;
			}
		}
		
		return null;
	}
	
	private static void saveResultToPastList(String randomValue) {
		// Removing first moves a repeated pick to the end instead of storing it twice; once past
		// 30 entries, the oldest one at the front is dropped.
		pastRandomResults.remove(randomValue);
		pastRandomResults.add(randomValue);
		
		if (pastRandomResults.size() > MAX_PAST_LIST_SIZE) {
			pastRandomResults.remove(0);
		}
	}
}

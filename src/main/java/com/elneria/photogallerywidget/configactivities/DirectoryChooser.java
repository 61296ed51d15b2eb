/*
 * Lets the user browse the file system and return a chosen directory to the calling activity. The
 * starting point comes from the saved state, then from the launching intent, and otherwise from
 * PhotoHelper. Each move into a folder or up to its parent replaces currentDirectory and reruns
 * RefreshDirectoryTask. That task lists subdirectories off the main thread, marks which ones can
 * be opened further, sorts them and swaps the result into the adapter. A row's use button sends
 * the full path back as a RESULT_OK extra under Constants.DIRECTORY_KEY and finishes.
 */
package com.elneria.photogallerywidget.configactivities;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.elneria.photogallerywidget.Constants;
import com.elneria.photogallerywidget.FileOperations;
import com.elneria.photogallerywidget.PhotoHelper;
import com.elneria.photogallerywidget.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Opens a ListView to the user where they can choose which directory (of images)
 * to show in the widget.
 */
public class DirectoryChooser extends ListActivity {
	private static final String TAG = "DirectoryChooser";

	/**
	 * Directory whose children are listed. It changes only on the main thread, just before a new
	 * refresh is started.
	 */
	private File currentDirectory;
	/**
	 * Replaced, not mutated, by each refresh, so the adapter always reads a complete list.
	 */
	private ArrayList<LineItem> directoryList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.directory_chooser);
		
		String startDirectory = getSavedDirectory(savedInstanceState);
		// getSavedDirectory already drops non-directories, so this mostly covers the null case and
		// falls back to PhotoHelper's default start.
		if (startDirectory == null || !FileOperations.isDirectory(startDirectory)) {
			startDirectory = PhotoHelper.getStartingDirectory(this, -1);
		}
		currentDirectory = new File(startDirectory);

		// Starts empty so the adapter has a list to read until the first refresh fills it.
		directoryList = new ArrayList<LineItem>();
		setListAdapter(new SelectListAdapter());
		updateTitleAndList();
	}
	
	/**
	 * Searches through the saved instance state and Intent for a saved
	 * directory inside, and returns it.
	 */
	private String getSavedDirectory(Bundle savedInstanceState) {
		String directory = null;
		// Saved state is checked first, so a re-created activity resumes where the user had
		// browsed, not at the directory the intent started with.
		if (savedInstanceState != null) {
			directory = savedInstanceState.getString(Constants.DIRECTORY_KEY);
		}
		if (directory == null) {
			directory = getIntent().getStringExtra(Constants.DIRECTORY_KEY);
		}
		// Any candidate that FileOperations does not report as a directory is discarded.
		if (!FileOperations.isDirectory(directory)) {
			directory = null;
		}
		return directory;
	}

	protected void onSaveInstanceState(Bundle outState) {
	    //Save UI state changes to the savedInstanceState.
	    //This bundle will be passed to onCreate if the process is
	    //killed and restarted.
		outState.putString(Constants.DIRECTORY_KEY, currentDirectory.getAbsolutePath());
	    super.onSaveInstanceState(outState);
	}

	/**
	 * Updates page to show new directory, loading & displaying asynchronously in AsyncTask.
	 */
	private void updateTitleAndList() {
		// The task runs asynchronously. The title changes at once, while the list keeps showing
		// the old entries until onPostExecute swaps them.
		new RefreshDirectoryTask().execute((Void) null);
		setTitle(currentDirectory.getAbsolutePath());
	}

	/**
	 * Returns true if this directory has subdirectories (does not filter out
	 * banned files or subfiles).
	 */
	private static boolean hasSubdirectory(File directory) {
		boolean hasSubdirectory = false;
		// listFiles returns null when the path cannot be listed, which counts as having no
		// subdirectory. The loop stops at the first directory found.
		File[] innerFiles = directory.listFiles();
		if (innerFiles != null) {
			for (File file : innerFiles) {
				if (file.isDirectory()) {
					hasSubdirectory = true;
					break;
				}
			}
		}
		return hasSubdirectory;
	}

	private void useDirectoryAndQuit(int position) {
		String selectedDirectory = directoryList.get(position).directoryText;
		// Joins the current path with the row's name; the result goes back to the caller through
		// setResult before finish.
		String chosenDirectory = new File(currentDirectory + "/" + selectedDirectory).getAbsolutePath();

		Intent resultIntent = new Intent();
		resultIntent.putExtra(Constants.DIRECTORY_KEY, chosenDirectory);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	private void onListItemClick(int position) {
		Log.d(TAG, "onListItemClick with position: " + position);
		if (isUpDirectoryItem(position)) {
			// The up row is added only when the current directory has a parent, so getParentFile
			// is non-null here.
			currentDirectory = currentDirectory.getParentFile();
		} else {
			String selectedDirectory = directoryList.get(position).directoryText;
			currentDirectory = new File(currentDirectory.getAbsolutePath() + "/" + selectedDirectory);
		}
		updateTitleAndList();
	}
	
	private boolean isUpDirectoryItem(int position) {
		// The up row is recognised by its display text matching the up_directory string.
		return getString(R.string.up_directory).equals(directoryList.get(position).directoryText);
	}

	private class SelectListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return directoryList.size();
		}

		@Override
		public Object getItem(int position) {
			return directoryList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.directory_list_item, null);
			}

			final LineItem curLineItem = directoryList.get(position);
			TextView listDirectoryText = (TextView) convertView.findViewById(R.id.listDirectoryText);
			// The prefix and colour show which rows can be opened: "> " in white for directories
			// with subdirectories, and three spaces in grey otherwise so names stay aligned.
			if (curLineItem.hasSubdirectories) {
				listDirectoryText.setText("> " + curLineItem.directoryText);
				listDirectoryText.setTextColor(0xFFFFFFFF);  // white
			} else {
				listDirectoryText.setText("   " + curLineItem.directoryText);
				listDirectoryText.setTextColor(0xFFCCCCCC);  // light grey
			}

			Button useDirectoryButton = (Button) convertView.findViewById(R.id.useDirectoryButton);
			// The up row at the top gets no use button, since it names no directory to return. All
			// other rows rebind the listener because a recycled view may hold an earlier one.
			if (position == 0 && isUpDirectoryItem(position)) {
				useDirectoryButton.setVisibility(View.GONE);
			} else {
				useDirectoryButton.setVisibility(View.VISIBLE);
				useDirectoryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						useDirectoryAndQuit(position);
					}
				});
			}
			
			// Only rows that lead somewhere get a click listener. The up row is built with
			// hasSubdirectories true, so it is always navigable.
			if (curLineItem.hasSubdirectories) {
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onListItemClick(position);
					}
				});
			} else {
				convertView.setClickable(false);
			}

			return convertView;
		}
	}

	/**
	 * Loads up a list of directories, like a file browser, for the user to
	 * manually select the particular directory to show within the widget.
	 */
	private class RefreshDirectoryTask extends AsyncTask<Void, Void, Void> {
		/**
		 * A new dialog comes with each task, and updateTitleAndList creates a fresh task every
		 * time because an AsyncTask can execute only once.
		 */
		ProgressDialog progressDialog = new ProgressDialog(DirectoryChooser.this);
		// Filled off the main thread; the adapter's list is swapped for it once it is complete.
		ArrayList<LineItem> loadedList = new ArrayList<LineItem>();

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Loading...");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... args) {
			refreshList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread, so the reference swap and the adapter notification happen
			// together and the adapter never reads a half-built list.
			directoryList = loadedList;
			((SelectListAdapter) getListAdapter()).notifyDataSetChanged();
			progressDialog.dismiss();
		}

		private void refreshList() {
			// A root directory has no parent, so no up row is added for it.
			File parentDirectory = currentDirectory.getParent() != null ? currentDirectory : null;
			if (parentDirectory != null) {
				loadedList.add(new LineItem(getString(R.string.up_directory), true));
			}

			File[] subfiles = currentDirectory.listFiles();
			if (subfiles != null) {
				for (File file : subfiles) {
					if (file.isDirectory()) {
						// Listing one level deeper for every child is the costly part of a
						// refresh, which is why it runs in doInBackground.
						boolean hasSubdirectory = hasSubdirectory(file);
						loadedList.add(new LineItem(file.getName(), hasSubdirectory));
					}
				}
			}

			// Now sort the list alphabetically
			Collections.sort(loadedList, new Comparator<LineItem>() {
				@Override
				public int compare(LineItem obj1, LineItem obj2) {
					return obj1.directoryText.compareToIgnoreCase(obj2.directoryText);
				}
			});
		}
	}

	/**
	 * Basic structure to hold the directory and whether the directory has subdirectories (i.e. whether or not 
	 * the user should be able to go "down" this branch of the tree).
	 */
	private static class LineItem {
		String directoryText;
		boolean hasSubdirectories;

		LineItem(String directoryText, boolean hasSubdirectories) {
			this.directoryText = directoryText;
			this.hasSubdirectories = hasSubdirectories;
		}

		@Override
		public String toString() {
			return "[" + directoryText + " / " + hasSubdirectories + "]";
		}
	}
}

/*
 * Lets the user review the banned photo list and take entries off it. Rows come from Persistence
 * on first launch, or from saved arrays after re-creation. They are held as LineItem objects whose
 * checked flag the adapter's checkboxes write back. Each row also has a button that opens the
 * photo through an intent from WidgetBuilders. Pressing the remove button saves only the unchecked
 * filenames back to Persistence, reports how many were dropped and closes the screen; leaving any
 * other way changes nothing stored.
 */
package com.elneria.photogallerywidget.configactivities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.elneria.photogallerywidget.Persistence;
import com.elneria.photogallerywidget.R;
import com.elneria.photogallerywidget.WidgetBuilders;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows the user to view a list of photos that are banned (will not be shown
 * in the widget). Default is for no photos to be selected (checked) - that way,
 * simply opening the page and navigating out again keeps the selections as-is.
 * Multiple photos can be deselected (checked) from the blacklist this way.
 */
public class BannedFileListActivity extends ListActivity {
	private static final String TAG = "BannedFileListActivity";
	private static final String FILENAMES_ARRAY_KEY = "filenames";
	private static final String CHECKED_ARRAY_KEY = "checked";

	/**
	 * Single source of truth for both the adapter and the remove button. Views only mirror it, so
	 * checkbox state survives row recycling and re-creation.
	 */
	private List<LineItem> bannedListItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.banned_list);

        // A saved bundle wins over Persistence, so checks made before a rotation are kept instead
        // of being reset to unchecked.
        if (savedInstanceState != null) {
        	initBannedFromBundle(savedInstanceState);
        } else {
        	initBannedFromPersistence();
        }
        // The adapter must be set after bannedListItems exists, since every adapter call reads it.
        setListAdapter(new SelectListAdapter());
        
        Button bannedRemoveButton = (Button) findViewById(R.id.bannedRemoveButton);
        bannedRemoveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeCheckedFromPersistence();
				BannedFileListActivity.this.finish();
			}
        });
    }
    
    /**
     * Restores the bannedFiles list and checked status after the activity is destroyed/re-created.
     */
    private void initBannedFromBundle(Bundle savedInstanceState) {
    	// The two arrays are read by index together and must have equal length, as
    	// onSaveInstanceState writes them.
    	String[] filenames = savedInstanceState.getStringArray(FILENAMES_ARRAY_KEY);
    	boolean[] checkedList = savedInstanceState.getBooleanArray(CHECKED_ARRAY_KEY);
    	bannedListItems = new ArrayList<LineItem>();
    	for (int i = 0; i < filenames.length; i++) {
    		bannedListItems.add(new LineItem(filenames[i], checkedList[i]));
    	}
    }
    
	private void initBannedFromPersistence() {
    	bannedListItems = new ArrayList<LineItem>();
    	Persistence persistence = Persistence.getInstance(this);
    	String[] bannedFilenames = persistence.getBannedFilenames();
    	for (String banned : bannedFilenames) {
    		bannedListItems.add(new LineItem(banned, false));
    	}
    }
    
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Rows are flattened into parallel arrays because a Bundle stores String and boolean
        // arrays directly; index i of both arrays describes the same row.
        String[] filenames = new String[bannedListItems.size()];
        boolean[] checkedList = new boolean[bannedListItems.size()];
        for (int i = 0; i < bannedListItems.size(); i++) {
        	filenames[i] = bannedListItems.get(i).filenameText;
        	checkedList[i] = bannedListItems.get(i).checked;
        }
        outState.putStringArray(FILENAMES_ARRAY_KEY, filenames);
        outState.putBooleanArray(CHECKED_ARRAY_KEY, checkedList);
    }

    private class SelectListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return bannedListItems.size();
		}

		@Override
		public LineItem getItem(int position) {
			return bannedListItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when there is no recycled row. A recycled row still carries the
			// previous item's text and listeners, so everything below is reset for the current
			// position.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.banned_list_item, null);
			}
			
			// Final so the click listeners capture this row's item object, not a position that may
			// later point elsewhere.
			final LineItem curBannedListItem = bannedListItems.get(position);
			TextView bannedFileText = (TextView) convertView.findViewById(R.id.bannedListFileText);
			bannedFileText.setText(curBannedListItem.filenameText);
			
			Button viewPhotoButton = (Button) convertView.findViewById(R.id.bannedListViewItemButton);
			viewPhotoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPhoto(curBannedListItem.filenameText);
				}
			});
			
			CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.bannedListCheckbox);
			// The checkbox is set from the model before the listener is installed, so a recycled
			// view shows this item's state.
			checkbox.setChecked(curBannedListItem.checked);
			// An OnClickListener fires only on user taps, not on setChecked, so rebinding a
			// recycled view never writes into an item.
			checkbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					curBannedListItem.checked = cb.isChecked();
				}
			});
			
			return convertView;
		}
	}
    
    /**
     * Basic structure to hold a banned filename together with its checked state,
     * so both can be shown as a single list row.
     */
    private static class LineItem {
    	String filenameText;
    	boolean checked;
    	
    	LineItem(String filenameText, boolean checked) {
    		this.filenameText = filenameText;
    		this.checked = checked;
    	}
    	
    	@Override
    	public String toString() {
    		return "[" + filenameText + " / " + checked + "]";
    	}
    }
	
	/**
	 * Attempts to launch an app to display the file.
	 */
	private void viewPhoto(String filename) {
		Intent intent = WidgetBuilders.createViewImageIntent(filename);
		startActivity(intent);
	}
    
    /**
     * Removes the selected (checked) files from the banned list.
     */
    private void removeCheckedFromPersistence() {
    	// Checked rows are the ones to drop. Keeping only unchecked names and storing that list
    	// replaces the saved banned list as a whole.
    	List<String> bannedFilesUnchecked = getUncheckedFiles();
		Persistence persistence = Persistence.getInstance(this);
		persistence.setBannedFiles(bannedFilesUnchecked);
		
		showSuccessfulUpdateToast(bannedFilesUnchecked.size());
    }
    
    /**
     * Returns only the unselected (*un*checked) items - this is the list that
     * gets saved back to persistence when the user presses the remove button.
     */
    private List<String> getUncheckedFiles() {
    	List<String> bannedFilesUnchecked = new ArrayList<String>();
		for (LineItem lineItem : bannedListItems) {
			if (!lineItem.checked) {
				bannedFilesUnchecked.add(lineItem.filenameText);
			}
		}
		return bannedFilesUnchecked;
    }
    
    /**
     * Toasts a message summarizing all the changes to the banned list.
     */
    private void showSuccessfulUpdateToast(int newBannedCount) {
    	// bannedListItems still holds every row, so the difference is the checked count. With 5
    	// rows and 3 unchecked, 2 were removed and the plural text is used; exactly 1 picks the
    	// singular form, and 0 reads as "0 files".
    	int removedCount = bannedListItems.size() - newBannedCount;
    	
    	String text;
    	if (removedCount == 1) {
    		text = removedCount + " file was removed from the banned list";
    	} else {
    		text = removedCount + " files were removed from the banned list";
    	}
    	
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Runs the configuration screen for one widget instance. It reads the widget id from the launching
 * intent, fills the form from Persistence, and on save writes the settings back and broadcasts
 * either an update or a cancel intent to the widget class. The cyclePicsCheckbox switches between
 * two sets of views: cycling through a directory (interval, directory, recursive flag, file count)
 * and showing one cropped picture. The picture picker writes its crop to a file named after the
 * widget id, and cropFile carries that path across the round trip to the picker. The result is set
 * to canceled up front, so leaving without saving cancels the widget.
 */
package com.elneria.photogallerywidget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elneria.photogallerywidget.configactivities.BannedFileListActivity;
import com.elneria.photogallerywidget.configactivities.DirectoryChooser;
import com.elneria.photogallerywidget.configactivities.SizesConfigurationActivity;

import java.io.File;
import java.util.List;

public class PhotoGalleryWidgetConfigure extends Activity {
	
	private static final String TAG = "PhotoGalleryWidgetConfigure";
	/**
	 * True only when the platform reports API level 3; it turns on the extra handling in
	 * handleCupcakeBugIfNeeded and onRetainNonConfigurationInstance.
	 */
	private static final boolean IS_CUPCAKE = "3".equals(Build.VERSION.SDK);
	private static final int REQ_CODE_CHOOSE_DIR = 1;
	private static final String CROPS_FOLDER = "pgw_crops";
	
	private Persistence persistence;
	
	/**
	 * -1 means no id was found in the intent, and onCreate then finishes without building the
	 * screen.
	 */
	private int appWidgetId = -1;
	
	private Spinner timeSpinner;
	private EditText timeBetweenEditText;
	private CheckBox cyclePicsCheckbox;
	private EditText photoDirectoryEditText;
	private CheckBox recursiveCheckbox;
	private Button chooseDirectoryButton;
	private Button choosePictureButton;
	private TextView singlePictureFilename;
	private CheckBox borderCheckbox;
	private Button sizesButton;
	private Button editBannedButton;
	private Button fileTypesButton;
	private Button saveSettingsButton;
	private TextView fileCountText;
	
	/**
	 * Filename passed in by the launching intent; when it is null, saving always asks the widget
	 * for an immediate update.
	 */
	private String currentFilename = null;
	/**
	 * Path of the crop output file, set before the picker starts and checked when it returns; it
	 * is kept in the instance state because the activity may be recreated while the picker is
	 * open.
	 */
	private String cropFile = null;
	
	private static final int REQ_CODE_PICK_AND_CROP_PHOTO = 2;
	private static final String SINGLE_FILENAME_KEY = "single_filename";
	private static final String CROP_FILE_KEY = "crop_file";

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// set in case back pressed
		setConfigureResult(RESULT_CANCELED);
		
		persistence = Persistence.getInstance(this);
		
		// the widget id may come as an extra or as the data uri
		appWidgetId = getIntent().getIntExtra(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				-1);
		// Falls back to the data URI, whose last segment is the id, e.g. a URI ending in "/7"
		// gives 7; this is the same form built in onSaveButtonClick.
		if (appWidgetId == -1 && getIntent().getData() != null) {
			appWidgetId = (int) ContentUris.parseId(getIntent().getData());
		}
		currentFilename = getIntent().getStringExtra(Constants.CURRENT_FILENAME_KEY);

		if (appWidgetId == -1) {
			finish();
		} else {
			// On API level 3 this may call finish, but onCreate still builds the views below.
			handleCupcakeBugIfNeeded();
			
			// requestFeature must come before setContentView or the window refuses it.
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.configuration);
			
			timeSpinner = (Spinner) findViewById(R.id.timeSpinner);
			timeSpinner.setSelection(persistence.getIntervalType(appWidgetId));
			timeBetweenEditText = (EditText) findViewById(R.id.timeBetweenEditText);
			timeBetweenEditText.setText(String.valueOf(persistence.getIntervalValue(appWidgetId)));
			
			cyclePicsCheckbox = (CheckBox) findViewById(R.id.cyclePicsCheckbox);
			// Only on a fresh start; after recreation the checkbox keeps the state the framework
			// restores.
			if (icicle == null) {
				boolean isDirectory = FileOperations.isDirectory(persistence.getSavedPhotoOrDirectory(appWidgetId));
				cyclePicsCheckbox.setChecked(isDirectory);
			}
			cyclePicsCheckbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleCyclePicsMode();
				}
			});
			
			choosePictureButton = (Button) findViewById(R.id.choosePictureButton);
			choosePictureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickAndCropPicture();
				}
			});
			singlePictureFilename = (TextView) findViewById(R.id.singlePictureFilename);
			String savedPhoto = persistence.getSavedPhotoOrDirectory(appWidgetId);
			// The saved value is shown as the chosen picture only when it is not a directory, i.e.
			// the widget was in single picture mode.
			if (!FileOperations.isDirectory(savedPhoto)) {
				singlePictureFilename.setText(savedPhoto);
			}
			
			photoDirectoryEditText = (EditText) findViewById(R.id.photoDirectoryEditText);
			String startingPhotoDir = PhotoHelper.getStartingDirectory(this, appWidgetId);
			// The text is set before the watcher is added, so it does not trigger a recount before
			// fileCountText is assigned further down.
			photoDirectoryEditText.setText(startingPhotoDir);
			photoDirectoryEditText.addTextChangedListener(new FileCountTextWatcher());
			
			chooseDirectoryButton = (Button) findViewById(R.id.chooseDirectoryButton);
			chooseDirectoryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PhotoGalleryWidgetConfigure.this, DirectoryChooser.class);
					intent.putExtra(Constants.DIRECTORY_KEY, photoDirectoryEditText.getText().toString());
					startActivityForResult(intent, REQ_CODE_CHOOSE_DIR);
				}
			});

			recursiveCheckbox = (CheckBox) findViewById(R.id.recursiveCheckbox);
			if (icicle == null) {
				recursiveCheckbox.setChecked(persistence.isRecursive(appWidgetId));
			}
			
			recursiveCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// A change of the recursive flag changes which files are counted, so the count
					// is refreshed.
					updateFileCountText(photoDirectoryEditText.getText().toString());
				}
			});
			
			fileCountText = (TextView) findViewById(R.id.fileCountText);
			// Gives the initial count explicitly because the watcher was not yet attached when the
			// text was set.
			updateFileCountText(photoDirectoryEditText.getText().toString());
			
			borderCheckbox = (CheckBox) findViewById(R.id.borderCheckbox);
			if (icicle == null) {
				borderCheckbox.setChecked(persistence.isShowBorder(appWidgetId));
			}

			sizesButton = (Button) findViewById(R.id.sizesButton);
			sizesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(PhotoGalleryWidgetConfigure.this, SizesConfigurationActivity.class));
				}
			});
			
			editBannedButton = (Button) findViewById(R.id.editBannedButton);
			editBannedButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(PhotoGalleryWidgetConfigure.this, BannedFileListActivity.class));
				}
			});
			
			fileTypesButton = (Button) findViewById(R.id.fileTypesButton);
			fileTypesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFileTypesDialog();
				}
			});
			
			saveSettingsButton = (Button) findViewById(R.id.saveSettingsButton);
			saveSettingsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSaveButtonClick();
				}
			});
			
			// Applies the initial view visibility and save button state for the current checkbox
			// value.
			toggleCyclePicsMode();
		}
	}

	private void handleCupcakeBugIfNeeded() {
		// On API level 3, a non-null retained instance means the activity was recreated after a
		// configuration change; if the widget was never configured, the screen closes with a
		// cancel.
		if (IS_CUPCAKE &&
				getLastNonConfigurationInstance() != null && !Persistence.getInstance(this).isConfigured(appWidgetId)) {
			Log.i(TAG, "closing configuration activity because of bug in cupcake, widgetId: " + appWidgetId);
			
			setResult(RESULT_CANCELED);
			
			finish();
		}
	}
	
	/**
	 * Shows the directory-mode views and hides the single-picture views when cycling is checked,
	 * or the reverse, then refreshes the save button.
	 */
	private void toggleCyclePicsMode() {
		boolean rotatePicsMode = cyclePicsCheckbox.isChecked();
		
		int rotateElementsVisibility = rotatePicsMode ? View.VISIBLE : View.GONE;
		
		int[] rotateModeIds = {R.id.timeBetweenLabel, R.id.tooOftenWarningLabel, R.id.timeLinearLayout,
				R.id.photoDirectoryLabel, R.id.chooseDirLinearLayout, R.id.photoDirectoryEditText, R.id.fileCountText};
		
		for (int id : rotateModeIds) {
			findViewById(id).setVisibility(rotateElementsVisibility);
		}
		
		int singleElementsVisibility = rotatePicsMode ? View.GONE : View.VISIBLE;
		
		int[] singleModeIds = {R.id.choosePictureButton, R.id.croppedFilenameLabel, R.id.singlePictureFilename};
		
		for (int id : singleModeIds) {
			findViewById(id).setVisibility(singleElementsVisibility);
		}
		
		updateSaveButtonState();
	}
	
	/**
	 * The button is disabled only in single picture mode with no picture chosen yet; directory
	 * mode is validated on click instead.
	 */
	private void updateSaveButtonState() {
		boolean singlePicMode = !cyclePicsCheckbox.isChecked();
		
		if (singlePicMode && !hasChosenSinglePic()) {
			saveSettingsButton.setEnabled(false);
		} else {
			saveSettingsButton.setEnabled(true);
		}
	}
	
	private boolean hasChosenSinglePic() {
		return !TextUtils.isEmpty(singlePictureFilename.getText());
	}

	private void pickAndCropPicture() {
		// The widget's width and height become the crop aspect ratio so the crop matches the
		// widget's shape.
		WidgetInfo.Dimensions widgetDimensions = WidgetInfo.determineWidgetDimensions(this, appWidgetId);
		
	    Uri outputFileUri = getCropOutputFileUri();
	    // A null URI means neither storage root exists, so the picker is never started.
	    if (outputFileUri == null) {
	    	Toast.makeText(this, "Unable to get directory for crop photo storage", Toast.LENGTH_LONG).show();
	    } else {
		    Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		    intent.setType("image/*");
		    intent.putExtra("crop", "true");
		    intent.putExtra("aspectX", widgetDimensions.width);
		    intent.putExtra("aspectY", widgetDimensions.height);
		    intent.putExtra("noFaceDetection", true);
		    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
		    startActivityForResult(intent, REQ_CODE_PICK_AND_CROP_PHOTO);
	    }
	}
	
	private Uri getCropOutputFileUri() {
		String cropDirectory = initCropDirectory();
		if (cropDirectory == null) {
			return null;
		}
		
		// One crop file per widget, e.g. widget 12 on "/sdcard" gives "/sdcard/pgw_crops/12.jpg";
		// picking again overwrites it.
		String jpgName = appWidgetId + ".jpg";
		cropFile = cropDirectory + "/" + jpgName;
		
		return Uri.fromFile(new File(cropFile));
	}

	private String initCropDirectory() {
		// The first root that exists wins; mkdir's result is not checked, and it returns false
		// when the folder already exists. Null is returned when neither root exists.
		String[] tries = {"/sdcard", "/emmc"};
		String directory = null;
		for (String dir : tries) {
			if (new File(dir).exists()) {
				directory = dir + "/" + CROPS_FOLDER;
				new File(directory).mkdir();
				break;
			}
		}
		return directory;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate, so the views exist; the label text and cropFile are restored before
		// the framework restores the view states.
		singlePictureFilename.setText(savedInstanceState.getString(SINGLE_FILENAME_KEY));
		cropFile = savedInstanceState.getString(CROP_FILE_KEY);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(SINGLE_FILENAME_KEY, singlePictureFilename.getText().toString());
		outState.putString(CROP_FILE_KEY, cropFile);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// The non-null marker is what handleCupcakeBugIfNeeded checks after recreation; on other
		// API levels nothing is retained.
		return IS_CUPCAKE ? Boolean.TRUE : null;
	}
	
	private void showFileTypesDialog() {
		// The file type setting is global, with no widget id, so it affects every widget.
		int fileTypes = persistence.getPictureFileTypes();
		
		String fileTypesDescription = getFileTypeDescription(fileTypes);
		
		new AlertDialog.Builder(this)
				.setTitle("Choose types")
				.setMessage("File extensions to show:\n(current = " + fileTypesDescription + ")")
				.setPositiveButton(".jpg", typeListener)
				.setNeutralButton(".png", typeListener)
				.setNegativeButton("both", typeListener)
				.create().show();
	}
	
	/**
	 * Positive maps to JPG, neutral to PNG and negative to both; the choice is stored at once, and
	 * the count is refreshed only when the value actually changed.
	 */
	DialogInterface.OnClickListener typeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			int previousTypes = persistence.getPictureFileTypes();
			
			int newTypes = previousTypes;
			switch (which) {
			case Dialog.BUTTON_NEUTRAL:
				newTypes = PictureFileType.PNG;
				break;
			case Dialog.BUTTON_NEGATIVE:
				newTypes = PictureFileType.JPG | PictureFileType.PNG;
				break;
			case Dialog.BUTTON_POSITIVE:
				newTypes = PictureFileType.JPG;
				break;
			default:
				break;
			}
			
			persistence.setPictureFileTypes(newTypes);
			
			Log.d(TAG, "pictureFileType set to " + getFileTypeDescription(newTypes));

			if (newTypes != previousTypes) {
				updateFileCountText(photoDirectoryEditText.getText().toString());
			}
		}
	};
	
	/**
	 * Reads the bit flags, e.g. JPG | PNG gives "both"; a value with neither flag logs a warning
	 * and gives an empty description.
	 */
	private String getFileTypeDescription(int fileTypes) {
		String description;
		if (PictureFileType.showJPG(fileTypes) && PictureFileType.showPNG(fileTypes)) {
			description = "both";
		} else if (PictureFileType.showJPG(fileTypes)) {
			description = "jpg";
		} else if (PictureFileType.showPNG(fileTypes)) {
			description = "png";
		} else {
			Log.w(TAG, "pictureFileTypes invalid: " + fileTypes);
			description = "";
		}
		return description;
	}
	
	/**
	 * Returns early with a toast, leaving the screen open, if the interval or the directory is
	 * invalid. Otherwise it saves, broadcasts and finishes.
	 */
	private void onSaveButtonClick() {
		// Set when the interval changes, when the photo or directory changes, or when no current
		// filename was passed in; it selects the update action over the cancel action.
		boolean needsImmediateUpdate = false;
		
		boolean cyclePics = cyclePicsCheckbox.isChecked();
		String photoOrDirectory;
		if (cyclePics) {
			int timeBetween;
			try {
				timeBetween = Integer.parseInt(timeBetweenEditText.getText().toString());
			} catch (NumberFormatException e) {
				Toast.makeText(this, "Invalid time between pictures", Toast.LENGTH_LONG).show();
				return;
			}
			int selectedItem = timeSpinner.getSelectedItemPosition();
			boolean intervalHasChanged = !(persistence.getIntervalValue(appWidgetId) == timeBetween
					&& persistence.getIntervalType(appWidgetId) == selectedItem);
			needsImmediateUpdate |= intervalHasChanged;
			// The interval is written before the directory is validated, so it stays stored even
			// when the save is stopped by an invalid directory.
			persistence.setInterval(appWidgetId, timeBetween, selectedItem);
			
			photoOrDirectory = photoDirectoryEditText.getText().toString();
			
			String errorMessage;
			// A non-null message means validation failed; the toast shows it and the screen stays
			// open with nothing else saved.
			if ((errorMessage = validatePhotoDirectory(photoOrDirectory)) != null) {
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				return;
			} else {
				boolean recurseDirectory = recursiveCheckbox.isChecked();
				persistence.setRecursive(appWidgetId, recurseDirectory);
			}
		} else {
			photoOrDirectory = singlePictureFilename.getText().toString();
		}
		
		// Compared with the stored value before it is overwritten on the next lines.
		boolean photoDirHasChanged = !photoOrDirectory.equals(persistence.getSavedPhotoOrDirectory(appWidgetId));
		needsImmediateUpdate |= photoDirHasChanged;
		persistence.setPhotoOrDirectory(appWidgetId, photoOrDirectory);
		
		boolean showBorder = borderCheckbox.isChecked();
		persistence.setShowBorder(appWidgetId, showBorder);
		
		// Tells the widget host that configuration succeeded; persistence.setConfigured also marks
		// this id for handleCupcakeBugIfNeeded.
		setConfigureResult(RESULT_OK);
		
		persistence.setConfigured(appWidgetId);
		
		Uri appWidgetUri = ContentUris.withAppendedId(Constants.CONTENT_URI, appWidgetId);
		
		Class<?> widgetClass = WidgetInfo.determineWhichWidgetClass(this, appWidgetId);

		// Without a current filename the widget has nothing to keep showing, so it is always
		// updated.
		needsImmediateUpdate |= (currentFilename == null);
		
		Intent forwardIntent = new Intent(this, widgetClass);
		// An update action makes the widget pick a new picture; otherwise ACTION_CANCEL returns
		// the current filename so the widget can keep showing it.
		if (needsImmediateUpdate) {
			forwardIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		} else {
			forwardIntent.setAction(Constants.ACTION_CANCEL);
			forwardIntent.putExtra(Constants.CURRENT_FILENAME_KEY, currentFilename);
		}
		// The data URI carries the widget id, the same form parsed in onCreate.
		forwardIntent.setData(appWidgetUri);
		
		sendBroadcast(forwardIntent);
		
		finish();
	}
	
	/**
	 * Returns null when the directory exists and holds at least one picture of the chosen types,
	 * otherwise a message for the toast.
	 */
	private String validatePhotoDirectory(String photoDirectory) {
		String errorMessage;
		if (!FileOperations.isDirectory(photoDirectory)) {
			// A path containing "sdcard" gets a hint about the card being unavailable rather than
			// about a wrong path.
			if (photoDirectory != null && photoDirectory.indexOf("sdcard") != -1) {
				errorMessage = "Invalid directory: " + photoDirectory + "\n(is SD card available?)";
			} else {
				errorMessage = "Invalid directory: " + photoDirectory + "\n(no directory found at this path)";
			}
		} else {
			try {
				int picFilesInDirCount = countPicsInDirectory(photoDirectory);
				if (picFilesInDirCount == 0) {
					errorMessage = "Directory contains no pictures: " + photoDirectory;
				} else {
					errorMessage = null;
				}
			} catch (FileOperations.UnableToReadDirectoryException e) {
				errorMessage = "Unable to read directory: " + photoDirectory;
			}
		}
		return errorMessage;
	}

	/**
	 * Requires valid directory
	 */
	private int countPicsInDirectory(String directory) throws FileOperations.UnableToReadDirectoryException {
		// Uses the checkbox state, not the saved flag, so the count reflects unsaved choices.
		boolean recursive = recursiveCheckbox.isChecked();
		int picFileTypes = persistence.getPictureFileTypes();
		List<String> picFilesInDir = FileOperations.getPicsInDirectory(new File(directory), recursive, picFileTypes);
		return picFilesInDir.size();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The chooser returns its path in DIRECTORY_KEY; setting the text fires the watcher, which
		// refreshes the count.
		if (requestCode == REQ_CODE_CHOOSE_DIR && resultCode == RESULT_OK) {
			String directory = data.getStringExtra(Constants.DIRECTORY_KEY);
			photoDirectoryEditText.setText(directory);
		} else if (requestCode == REQ_CODE_PICK_AND_CROP_PHOTO && resultCode == RESULT_OK) {
			// RESULT_OK alone does not prove the crop was written, so the file's existence is
			// checked before it is shown as the chosen picture.
			if (new File(cropFile).exists()) {
				singlePictureFilename.setText(cropFile);
				updateSaveButtonState();
			} else {
				Log.i(TAG, "cropped file wasn't saved");
				
				Toast.makeText(this, "There was a problem saving the cropped image", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void setConfigureResult(int resultCode) {
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(resultCode, resultValue);
	}
	
	/**
	 * Remember the EditText doesn't have to contain a valid path.
	 * @param dirName might not be a valid directory
	 */
	private void updateFileCountText(String dirName) {
		// Called on each edit, so a partly typed path is normal and only shows the invalid
		// message.
		if (!FileOperations.isDirectory(dirName)) {
			fileCountText.setText("(directory invalid or mounted)");
		} else {
			try {
				int picFilesInDirCount = countPicsInDirectory(dirName);
				// Uses the singular form only for exactly one picture, e.g. "1 pic in directory"
				// but "0 pics in directory".
				if (picFilesInDirCount == 1) {
					fileCountText.setText(picFilesInDirCount + " pic in directory");
				} else {
					fileCountText.setText(picFilesInDirCount + " pics in directory");
				}
			} catch (FileOperations.UnableToReadDirectoryException e) {
				fileCountText.setText("Unable to read directory " + dirName);
			}
		}
	}
	
	/**
	 * Only afterTextChanged does anything: each edit of the directory text recounts the pictures.
	 */
	class FileCountTextWatcher implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			updateFileCountText(s.toString());
		}
	};

}

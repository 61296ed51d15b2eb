package com.elneria.photogallerywidget.configactivities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.elneria.photogallerywidget.R;

/**
 * Configuration activity to manage the components by size
 * 
 */
public class SizesConfigurationActivity extends Activity {
	private static final String TAG = "SizesConfigurationActivity";
	private PackageManager packageManager;
	
	/**
	 * This array represents the screen as it is shown. The check boxes are
	 * called box(row)(col).
	 * The last digit represents the number of columns and the second last digit represents the number of rows.
	 * For instance: box11 is the left most checkbox and indicates that the widget holds 1 row and 1 column.
	 */
	private static final int boxes[][] = {
		//columns just as they are shown on the screen
		{R.id.box11, R.id.box12, R.id.box13, R.id.box14, R.id.box15},	//1 row
		{R.id.box21, R.id.box22, R.id.box23, R.id.box24, R.id.box25},	//2 rows
		{R.id.box31, R.id.box32, R.id.box33, R.id.box34, R.id.box35},	//3 rows
		{R.id.box41, R.id.box42, R.id.box43, R.id.box44, R.id.box45},	//4 rows
		{R.id.box51, R.id.box52, R.id.box53, R.id.box54, R.id.box55}	//5 rows
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before initCheckboxes, because getCheckboxAt looks the boxes up
        // with findViewById.
        setContentView(R.layout.config_sizes);
        
        // This must be assigned before initCheckboxes, which reads each component's current state
        // through it.
        packageManager = getPackageManager();
        
        //check what checkboxes must be checked initially
        initCheckboxes();
        
        //save button to save the current state of the screen
        Button saveButton = (Button) findViewById(R.id.saveSizesButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//enable and disable widgets that were checked (or not)
				enableDisableWidgets();
				//exit this activity
				finish();
			}
		});
    }
    
    
    /**
     * Sets the status of each checkbox to the current status of the widget
     */
    private void initCheckboxes() {
		//for each checkbox set the initial state according to current state of the widget
		for(int rows=1; rows<=5; rows++) {
			for(int cols=1; cols<=5; cols++) {
				initCheckbox(rows, cols);
			}
		}
	}
    
    
    /**
     * Sets the status of the checkbox in the defined position.
     * @param rows
     * @param cols
     */
    private void initCheckbox(int rows, int cols) {
    	CheckBox checkBox = getCheckboxAt(rows, cols);
    	ComponentName widgetComponent = getWidgetComponentName(rows, cols);
    	if(widgetComponent != null) {
	    	// Check the box unless the widget is disabled
	    	int componentStatus = packageManager.getComponentEnabledSetting(widgetComponent);
	    	// Only an explicit DISABLED state leaves the box unchecked, so DEFAULT (the manifest's
	    	// own setting) and ENABLED both show as checked.
	    	if(componentStatus != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
	    		checkBox.setChecked(true);
	    	}
    	} else {	//componentName == null
    		//keep checkbox unchecked and disable the component
    		checkBox.setEnabled(false);
    	}
	}
    
    
    /**
     * Enables/disables the widget products for every size according to the current state of the checkboxes
     */
    private void enableDisableWidgets() {
    	// All 25 positions of the 5x5 grid are visited, matching the boxes array.
    	for(int rows = 1; rows<=5; rows++ ) {
    		for(int cols = 1; cols<=5; cols++) {
    			//enable or disable this particular widget
    			enableDisableWidget(rows, cols);
    		}
    	}
    }
    
    
    /**
     * Enables/disables the widget products for the particular size if the checkbox is checked/not checked respectively
     * @param rows
     * @param cols
     */
    private void enableDisableWidget(int rows, int cols) {
    	CheckBox checkBox = getCheckboxAt(rows, cols);
    	ComponentName widgetComponent = getWidgetComponentName(rows, cols);
    	// A null component means no widget class exists for this size, so nothing is written for
    	// it.
    	if(widgetComponent != null) {
	    	// Every existing size is written on save, including ones whose box was not changed.
	    	if(checkBox.isChecked()) {
	    		enableWidgetSize(widgetComponent);
	    	} else {
	    		disableWidgetSize(widgetComponent);
	    	}
    	}
    }
    
    
    
    /**
     * @param rows
     * @param cols
     * @return The checkbox as defined by the position in rows and columns
     */
    private CheckBox getCheckboxAt(int rows, int cols) {
    	// rows and cols are 1-based and must be within 1..5; other values throw
    	// ArrayIndexOutOfBoundsException.
    	int checkBoxId = boxes[rows-1][cols-1];
    	CheckBox result = (CheckBox) findViewById(checkBoxId);
		return result;
	}
    
    
    /**
     * @param rows
     * @param cols
     * @return The component name of the widget as defined by the parameters. Null if the widget class does not exist.
     */
    private ComponentName getWidgetComponentName(int rows, int cols) {
		ComponentName result = null;
		try {
			// Sizes are found by class name at run time. A size with no matching class gives null,
			// so its box stays unchecked and disabled, and saving skips it.
			Class<?> componentClass = Class.forName(getWidgetClassName(rows, cols));
			result = new ComponentName(this, componentClass);
		} catch (ClassNotFoundException e) {
			//no such widget, keep null
		}
		return result;
	}
    
    
    /**
     * @param rows
     * @param cols
     * @return The full class name of the widget as defined by the parameters.
     */
    private static String getWidgetClassName(int rows, int cols) {
		// For example, rows=2 and cols=3 give
		// "com.elneria.photogallerywidget.PhotoGalleryWidget2x3".
		String result = "com.elneria.photogallerywidget.PhotoGalleryWidget"+rows+"x"+cols;
		return result;
	}
    
    
    /**
     * Enables the given widget component
     * @param componentName
     */
    private void enableWidgetSize(ComponentName componentName) {
    	
    	// DONT_KILL_APP keeps the app's process alive while the component state changes.
    	packageManager.setComponentEnabledSetting(
				componentName,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
		Log.i(TAG, "enabled widget for "+componentName.getClassName());
	}
    
    /**
     * Disables the given widget component
     * @param componentName
     */
    private void disableWidgetSize(ComponentName componentName) {
		packageManager.setComponentEnabledSetting(
				componentName,
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
		Log.i(TAG, "removed widget for "+componentName.getClassName());
	}
    
    
}

/*
 * Stands in for the launcher and the system around the widget app under Robolectric. Each test
 * starts from a reset app, binds widget ids to provider classes and drives the configure activity
 * through its own views. deliver then idles the main looper and runs every requested
 * WidgetUpdaterService start until that service stops itself. Tests read the pushed views back
 * from the shadow AppWidgetManager, and shownFile recovers the filename carried by a widget's tap
 * PendingIntent.
 */
package com.elneria.photogallerywidget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the launcher's and Android's part for the tests and the start example: places widgets,
 * opens the configure screen as a launcher does, delivers broadcasts and starts the service that
 * the app asks for. Everything else is the app's own code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class WidgetHarness {
	/**
	 * Gives each test a fresh directory for its pictures, removed after the test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	protected Application app;
	protected AppWidgetManager widgets;
	/**
	 * JUnit makes a new instance for every test, so ids restart at 1 in each test.
	 */
	private int nextWidgetId = 1;

	@Before
	public void freshApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		widgets = AppWidgetManager.getInstance(app);
		// A launcher inflates each update anew, so the view always shows the latest layout.
		shadowOf(widgets).setAlwaysRecreateViewsDuringUpdate(true);
		// Android hands an explicit broadcast to the named receiver alone; Robolectric also hands
		// it to every receiver whose filter matches its action. Only explicit ones reach widgets.
		for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
			if (receiver.broadcastReceiver instanceof BaseWidget) {
				// An empty filter matches no action, but the receiver stays registered, so intents
				// that name its component still arrive.
				receiver.intentFilter = new IntentFilter();
			}
		}
		// The app keeps state in statics, which outlive Robolectric's per-test application.
		Field instance = Persistence.class.getDeclaredField("INSTANCE");
		// The reflective writes below set private statics to an empty state: no Persistence
		// instance, no past random picks, a banned count of -1, no widgets being configured, an
		// empty queue and no worker marked running.
		instance.setAccessible(true);
		instance.set(null, null);
		Field past = PhotoHelper.class.getDeclaredField("pastRandomResults");
		past.setAccessible(true);
		((List<?>) past.get(null)).clear();
		Field bannedCount = PhotoHelper.class.getDeclaredField("previousBannedCount");
		bannedCount.setAccessible(true);
		bannedCount.set(null, -1);
		BaseWidget.appWidgetIdsBeingConfigured.clear();
		Field pending = WidgetUpdaterService.class.getDeclaredField("pending");
		pending.setAccessible(true);
		((List<?>) pending.get(null)).clear();
		Field running = WidgetUpdaterService.class.getDeclaredField("isRunning");
		running.setAccessible(true);
		running.set(null, false);
	}

	protected Persistence persistence() {
		// Goes through getInstance on every call, so after the reset it returns the object the
		// app's own code uses within this test.
		return Persistence.getInstance(app);
	}

	/** Binds a new widget id to the provider of the given size, as a launcher does. */
	protected int placeWidget(Class<? extends BaseWidget> size) {
		// Registering the provider info before binding lets the shadow map the new id to the given
		// widget class; each call adds another info entry, even for a size already placed.
		ShadowAppWidgetManager launcher = shadowOf(widgets);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(app, size);
		launcher.addInstalledProvider(info);
		// Post-increment: the first widget of a test gets 1, the next 2.
		int appWidgetId = nextWidgetId++;
		launcher.bindAppWidgetId(appWidgetId, info.provider);
		return appWidgetId;
	}

	/** Writes a solid picture; the extension picks JPEG or PNG. */
	protected static File picture(File dir, String name, int width, int height, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Any name not ending in ".png" is written as JPEG, such as "a.jpg"; quality 90
			// matters only for JPEG.
			bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	protected static Intent launcherConfigureIntent(int appWidgetId) {
		// Names the configure activity explicitly and carries the widget id as an extra, the way a
		// launcher opens it.
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClassName("com.elneria.photogallerywidget", PhotoGalleryWidgetConfigure.class.getName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	}

	protected static <T extends Activity> T open(Class<T> activity, Intent intent) {
		// setup() takes the activity through create, start and resume, so its views are ready to
		// be clicked.
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	protected static void click(Activity activity, int viewId) {
		activity.findViewById(viewId).performClick();
	}

	/** The configure screen as a launcher opens it, with cycle mode ticked and the folder typed. */
	protected PhotoGalleryWidgetConfigure openInCycleMode(int appWidgetId, File folder) {
		PhotoGalleryWidgetConfigure configure = open(PhotoGalleryWidgetConfigure.class, launcherConfigureIntent(appWidgetId));
		// Clicking instead of setting the checkbox runs its listener as a user's tap would; a
		// second click would untick it.
		click(configure, R.id.cyclePicsCheckbox);
		((android.widget.EditText) configure.findViewById(R.id.photoDirectoryEditText)).setText(folder.getPath());
		return configure;
	}

	/** The same, saved. */
	protected PhotoGalleryWidgetConfigure configureCycle(int appWidgetId, File folder) {
		PhotoGalleryWidgetConfigure configure = openInCycleMode(appWidgetId, folder);
		// Broadcasts and service starts caused by saving stay queued until deliver runs.
		click(configure, R.id.saveSettingsButton);
		return configure;
	}

	/** Delivers pending broadcasts and runs each service start the app asked for, to its end. */
	protected void deliver() throws InterruptedException {
		// Idling runs queued broadcasts first, whose receivers may ask for the service. Each start
		// then runs in a fresh instance with start id 1, and the looper is idled again so that
		// further starts are picked up by the loop.
		shadowOf(Looper.getMainLooper()).idle();
		Intent start;
		while ((start = shadowOf(app).getNextStartedService()) != null) {
			WidgetUpdaterService service = Robolectric.buildService(WidgetUpdaterService.class, start)
					.create().startCommand(0, 1).get();
			awaitStop(service);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits until the service's worker has stopped it. */
	protected static void awaitStop(WidgetUpdaterService service) throws InterruptedException {
		// Polls every 25 ms up to 400 times, so the wait ends after about 10 seconds.
		for (int i = 0; i < 400 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(25);
		}
		assertTrue("updater service did not finish", shadowOf(service).isStoppedBySelf());
	}

	/** Stores a folder or a single picture through the app's own persistence, as a saved configure does. */
	protected void storeSettings(int appWidgetId, File photoOrFolder) {
		// Skips the configure screen and sends no update, so nothing shows until an update
		// broadcast is delivered.
		persistence().setPhotoOrDirectory(appWidgetId, photoOrFolder.getPath());
		persistence().setConfigured(appWidgetId);
	}

	protected View widgetView(int appWidgetId) {
		// Returns null when no views have been pushed for the id, which tests use to see that a
		// widget was left alone.
		return shadowOf(widgets).getViewFor(appWidgetId);
	}

	/** Taps a view of the widget, as the user does on the home screen, and delivers the result. */
	protected void tap(int appWidgetId, int viewId) throws InterruptedException {
		// performClick returns false when the view has no click handler, so a view without a tap
		// action fails here.
		assertTrue(widgetView(appWidgetId).findViewById(viewId).performClick());
		deliver();
	}

	/** The file that the widget's picture-only screen shows, as its tap would report it. */
	protected String shownFile(int appWidgetId) {
		// Builds an intent equal in component, action and data to the widget's tap intent;
		// PendingIntent matching ignores extras, and FLAG_NO_CREATE returns the existing one or
		// null instead of making a new one.
		Intent tapIntent = new Intent(app, WidgetInfo.determineWhichWidgetClass(app, appWidgetId))
				.setAction(Constants.ACTION_SHOW_CONFIG_WIDGET)
				.setData(ContentUris.withAppendedId(Constants.CONTENT_URI, appWidgetId));
		PendingIntent tap = PendingIntent.getBroadcast(app, 0, tapIntent, PendingIntent.FLAG_NO_CREATE);
		return tap == null ? null : shadowOf(tap).getSavedIntent().getStringExtra(Constants.CURRENT_FILENAME_KEY);
	}
}

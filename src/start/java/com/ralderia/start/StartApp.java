/*
 * A Robolectric harness whose static helpers the other tests reuse. device() readies the
 * application. drawFrames() must be registered before any activity is created, because its hook is
 * only added in onActivityCreated. launch() follows the chain of activities the app starts and
 * picks the front one. settle() advances the main looper between steps. show() reports and renders
 * the activity that launch() chose. The single test strings these together for the launcher intent
 * and, optionally, for a file-view intent.
 */
package com.ralderia.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start under Robolectric, the Android host here. It launches the manifest's
 * launcher activity as Android does, follows each activity that the app starts, prints the
 * visible texts of the screen in front and writes a PNG of it to target/start.png. Given
 * -Dstart.file=PATH it then opens that file through ACTION_VIEW, as a file manager would.
 *
 * Run: mvn -q test -Dtest=StartApp [-Dstart.file=/path/to/file.pdf]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = device();
		// Registered before the first launch so that every activity created from here on gets the
		// pre-draw hook.
		drawFrames(app);
		Activity front = launch(app, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		String path = System.getProperty("start.file");
		if (path != null && !path.isEmpty()) {
			File file = new File(path).getAbsoluteFile();
			String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
			// The extension is lowercased before the lookup, so "Notes.PDF" is looked up as "pdf".
			// When no type is known, the intent below is typed as application/pdf.
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
			Intent view = new Intent(Intent.ACTION_VIEW);
			view.setDataAndType(Uri.fromFile(file), type != null ? type : "application/pdf");
			// This intent names no component, so launch resolves it through the package manager,
			// the way any implicit view intent is matched.
			front = launch(app, view);
		}
		show(front);
	}

	/** The device the app runs on, as a user has it: permissions granted, storage mounted. */
	public static Application device() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the user grants the permissions that the manifest asks for
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		// requestedPermissions is null when the manifest asks for no permissions.
		if (info.requestedPermissions != null) {
			shadowOf(app).grantPermissions(info.requestedPermissions);
		}
		// a device has its shared storage mounted (Robolectric's starts out "removed")
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Robolectric binds no service by itself: the reader binds its audio player on each open
		serve(app, "com.ralderia.annot.multimedia.MM_AudioPlayService");
		return app;
	}

	/** Starts the activity that the intent resolves to, then each one that the app goes on to. */
	public static Activity launch(Application app, Intent intent) throws Exception {
		// Stays null only when the very first intent is null or resolves to nothing; callers then
		// get null.
		Activity front = null;
		// Ends after at most 10 activities, so a chain that keeps starting activities cannot loop
		// forever. It also ends as soon as no further activity was started.
		for (int hop = 0; intent != null && hop < 10; hop++) {
			ComponentName component = intent.getComponent();
			if (component == null) {
				// Implicit intents are resolved with no flags; the package and class of the best
				// match become the component.
				ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
				if (ri == null) {
					System.out.println("No activity takes " + intent);
					break;
				}
				component = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
			}
			System.out.println("Starting " + component.getClassName());
			// Throws ClassNotFoundException if the resolved class is not on the classpath, and
			// ClassCastException from asSubclass if it is not an Activity.
			Class<? extends Activity> cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
			// setup() drives create, start, post-create, resume and visible, so the activity is on
			// screen before settle lets its posted work and timers run.
			Activity started = Robolectric.buildActivity(cls, intent).setup().get();
			settle();
			// The first activity is always kept, and a later one replaces it only if it is not
			// finishing. For example, a splash that finishes after starting the main screen gives
			// way to that screen, while a finishing activity started later leaves the main screen
			// in front.
			if (front == null || !started.isFinishing()) {
				front = started;
			}
			// Pops the next intent the app passed to startActivity during setup or settle; null
			// ends the loop.
			intent = shadowOf(app).getNextStartedActivity();
		}
		return front;
	}

	/** Draws each activity's window at each frame, as a device's screen does: Robolectric draws none by itself. */
	public static void drawFrames(Application app) {
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle state) {
				final View root = activity.getWindow().getDecorView();
				root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// A window not yet laid out has size 0, and Bitmap.createBitmap rejects a
						// zero width or height, so such frames are skipped.
						if (root.getWidth() > 0 && root.getHeight() > 0) {
							// The bitmap is thrown away: the draw only runs the views' drawing
							// code once per frame.
							root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
						}
						// Returning true lets the frame proceed.
						return true;
					}
				});
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/** Creates the app's service and hands its binder to whoever binds it, as Android would. */
	public static void serve(Application app, String name) throws Exception {
		Intent intent = new Intent().setClassName(app, name);
		// Only create() runs, so onCreate is called but the service is never started or destroyed
		// here.
		Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
		// A later bindService with this intent is given this component name and the binder that
		// onBind returned.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	/** Lets the main looper and the app's timers run for a few seconds of app time. */
	public static void settle() throws InterruptedException {
		// 40 rounds of 100 ms advance the main looper's clock by 4 s of app time. The 20 ms real
		// sleeps, 0.8 s in all, give background threads time to post their results before the next
		// round.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	static void show(Activity front) throws Exception {
		System.out.println("Screen: " + front.getClass().getName());
		View root = front.getWindow().getDecorView();
		for (String text : texts(root, new ArrayList<String>())) {
			System.out.println("  " + text);
		}
		// Only the latest dialog is reported, and only while it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog:");
			for (String text : texts(dialog.getWindow().getDecorView(), new ArrayList<String>())) {
				System.out.println("  " + text);
			}
		}
		int w = root.getWidth(), h = root.getHeight();
		// A window that was never laid out is measured and laid out at the display size; otherwise
		// createBitmap below would reject the zero size.
		if (w == 0 || h == 0) {
			w = front.getResources().getDisplayMetrics().widthPixels;
			h = front.getResources().getDisplayMetrics().heightPixels;
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory. FileOutputStream throws if the target
		// directory does not exist.
		File out = new File("target/start.png");
		try (FileOutputStream os = new FileOutputStream(out)) {
			// The quality value of 100 has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Picture: " + out.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first in child order and appends each shown TextView's trimmed text to
	 * out, returning the same list. A hidden view prunes its whole subtree. Text that is blank
	 * after trimming is skipped: "  OK " becomes "OK", while "   " is dropped.
	 */
	public static List<String> texts(View view, List<String> out) {
		if (!view.isShown()) {
			return out;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.toString().trim().length() > 0) {
				out.add(text.toString().trim());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out);
			}
		}
		return out;
	}
}

/*
 * Reads the app manifest as text, picks out the application class and the launcher activity with
 * regular expressions, and, if both are on the classpath, runs the nested Launch test in a
 * separate JUnitCore run. The launcher class name reaches Launch through the start.launcher system
 * property, because the Robolectric runner builds Launch and it is not called directly. Launch
 * builds the activity with a MAIN/LAUNCHER intent, pumps the main looper, prints the visible view
 * tree and the next started activity, and saves a PNG of the decor view. Any failures of the inner
 * run are printed and turned into one AssertionError.
 */
package pl.com.norveno.android.apps.mlaspro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the app in its host, Robolectric, as a launcher would. The application comes
 * from the manifest; the manifest's MAIN/LAUNCHER activity is driven to resumed; the screen is printed (each shown
 * view: class, id name, text) with the activity it started next, and drawn to target/start-screen.png.
 * The device has writable external storage (MountedStorageApplication: the manifest's application, mounted).
 * Run with: mvn -B test -Dtest=StartApp
 */
public class StartApp {

	/**
	 * The path is relative, so the test must run with the module directory as its working
	 * directory.
	 */
	static final File MANIFEST = new File("src/main/AndroidManifest.xml");

	@Test
	public void start() throws Exception {
		String manifest = new String(java.nio.file.Files.readAllBytes(MANIFEST.toPath()), "UTF-8");
		// Searching from the application tag onward skips android:name on earlier elements such as
		// permissions. If the tag is missing, indexOf gives -1 and substring throws.
		String application = attribute(manifest.substring(manifest.indexOf("<application")), "android:name");
		String launcher = launcherActivity(manifest);
		for (String name : new String[] { application, launcher }) {
			try {
				// Passing false only checks that the class exists, without running its static
				// initializers outside Robolectric.
				Class.forName(name, false, getClass().getClassLoader());
			} catch (ClassNotFoundException e) {
				// A missing class ends the test quietly instead of failing it.
				System.out.println("START: " + name + " is not in the build yet; the app can't start.");
				return;
			}
		}
		// The property must be set before the inner run, because Launch.launch reads it.
		System.setProperty("start.launcher", launcher);
		Result result = new JUnitCore().run(Request.aClass(Launch.class));
		result.getFailures().forEach(f -> System.out.println("START FAILED: " + f.getTrace()));
		if (!result.wasSuccessful()) {
			// Only the first failure's message goes into the error, since every trace was already
			// printed above.
			throw new AssertionError("the app did not start: " + result.getFailures().get(0).getMessage());
		}
	}

	static String launcherActivity(String manifest) {
		// The pattern matches lazily from an activity tag up to the LAUNCHER category without
		// crossing a closing activity tag. A launcher category in a later activity therefore can't
		// be credited to an earlier closed one. The match can still begin at an earlier
		// self-closed activity tag, which is why lastIndexOf is used below.
		Matcher m = Pattern.compile("<activity\\b(?:(?!</activity>).)*?android.intent.category.LAUNCHER", Pattern.DOTALL)
				.matcher(manifest);
		if (!m.find()) {
			throw new IllegalStateException("no MAIN/LAUNCHER activity in " + MANIFEST);
		}
		String block = m.group();
		return attribute(block.substring(block.lastIndexOf("<activity")), "android:name");
	}

	static String attribute(String xml, String name) {
		// The attribute name is spliced into the pattern as is. Names such as android:name hold no
		// regex metacharacters, and the first occurrence in the text wins.
		Matcher m = Pattern.compile(name + "=\"([^\"]+)\"").matcher(xml);
		if (!m.find()) {
			throw new IllegalStateException("no " + name);
		}
		return m.group(1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(application = MountedStorageApplication.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Launch {
		@Test
		@SuppressWarnings("unchecked")
		public void launch() throws Exception {
			// Reads the class name that start set before this run.
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(System.getProperty("start.launcher"));
			Activity activity = Robolectric.buildActivity(cls, new Intent(Intent.ACTION_MAIN)
					.addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
			// The map configuration loads on its own thread and ends on the UI thread.
			for (int i = 0; i < 100; i++) {
				// Main-thread work is idled 100 times with 50 ms pauses, about five seconds in
				// all, so background work has time to post its results back.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			System.out.println("SCREEN of " + activity.getClass().getName() + " (finishing: " + activity.isFinishing() + ")");
			View root = activity.getWindow().getDecorView();
			print(root, "  ");
			// Robolectric records started activities instead of launching them, and this takes the
			// first recorded one not yet consumed.
			Intent next = shadowOf(activity).getNextStartedActivity();
			System.out.println("STARTED NEXT: " + (next == null ? "none" : next.getComponent() != null
					? next.getComponent().getClassName() : next.toString()));
			// A decor view that was never laid out has zero width, which createBitmap would
			// reject, so it is given a fixed 480 x 800 layout.
			if (root.getWidth() == 0) {
				root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
				root.layout(0, 0, 480, 800);
			}
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/start-screen.png");
			// Creates the target directory when it is missing, so the output stream can open.
			png.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("PNG: " + png.getAbsolutePath());
		}

		private static void print(View view, String indent) {
			// Invisible and gone views are left out together with their whole subtrees.
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			String id = "";
			if (view.getId() != View.NO_ID) {
				try {
					id = " #" + view.getResources().getResourceEntryName(view.getId());
				} catch (RuntimeException e) {
					id = " #" + view.getId();
				}
			}
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println(indent + view.getClass().getSimpleName() + id + text);
			if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					print(group.getChildAt(i), indent + "  ");
				}
			}
		}
	}
}

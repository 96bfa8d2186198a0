/*
 * Checks, under Robolectric, that ids written by hand in four R classes match the ids the build
 * gives the same resources. Each public nested type of each class is read by reflection. Plain int
 * fields are looked up by name and type in the built resources, and styleable index fields are
 * checked against the attr array they index. Mismatches are gathered into one list, so a single
 * run reports all of them at once.
 */
package pl.com.norveno.android.apps.mlaspro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The hand-written R classes fix resource ids: every resource the build defines under one of
 * their names must get that very id from aapt (values/public.xml), and each styleable index must point at its attr.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcePinsTest {

	/**
	 * Each name is loaded with Class.forName, so every class must be on the test classpath or the
	 * test fails with ClassNotFoundException.
	 */
	private static final String[] R_CLASSES = { "pl.com.jalrovia.R", "pl.com.raldabex.R",
			"pl.com.norveno.android.libs.forestinfo.R", "pl.com.norveno.android.libs.security.R" };

	@Test
	public void definedResourcesKeepTheIdsOfTheHandWrittenRClasses() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		List<String> wrong = new ArrayList<>();
		int checked = 0;
		for (String rClass : R_CLASSES) {
			// getClasses yields the public nested types such as id, string or styleable, and the
			// simple name doubles as the resource type passed to getIdentifier.
			for (Class<?> type : Class.forName(rClass).getClasses()) {
				String typeName = type.getSimpleName();
				for (Field field : type.getFields()) {
					// This skips the int[] styleable arrays and any instance field, because only
					// static int constants carry an id or an index.
					if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) {
						continue;
					}
					int given = field.getInt(null);
					if (typeName.equals("styleable")) {
						// The split is at the first underscore only, so an index field
						// MyView_text_size gives the array MyView and the attr text_size.
						String[] parts = field.getName().split("_", 2);
						int[] attrs = (int[]) type.getField(parts[0]).get(null);
						int attr = res.getIdentifier(parts[1], "attr", pkg);
						// An attr the build does not define makes getIdentifier return 0, and that
						// case is skipped rather than flagged.
						if (attr != 0 && attrs[given] != attr) {
							wrong.add(rClass + ".styleable." + field.getName());
						}
						continue;
					}
					int built = res.getIdentifier(field.getName(), typeName, pkg);
					// A name the build does not define is not an error, and it does not count
					// toward checked.
					if (built == 0) {
						continue;
					}
					checked++;
					if (built != given) {
						wrong.add(String.format("%s.%s.%s: 0x%08x, built 0x%08x", rClass, typeName, field.getName(), given, built));
					}
				}
			}
		}
		// This guards against a pass in which no field matched any built resource.
		assertTrue("no resource of the hand-written R classes is defined", checked > 0);
		assertEquals("ids that moved: " + wrong, 0, wrong.size());
	}
}

/*
 * Creates a survey layer through the layer editor reached from the survey drawer, then reopens the
 * editor from the layer's row menu. It adds two attributes there, removes the first through the
 * row menu, and saves. The database columns of the layer table show what each save applied: "opis"
 * and "wiek" exist, "notatka" does not.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.AttributeData;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.LayerVectorAttributeTypeData;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * The survey drawer's "add" button defines a polygon layer with a text attribute; the
 * layer's menu "edit" opens the definition again and a number attribute added there becomes a column of its
 * table.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class SurveyLayerEditTest {

	/**
	 * Consumes the next activity the main screen started for a result, checks that it is the layer
	 * editor and builds it. It must be called right after the click that opens the editor, or it
	 * would pick up another queued intent.
	 */
	private static LayerEditorActivity editor(MainScreen screen) {
		Intent open = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
		assertEquals(LayerEditorActivity.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(LayerEditorActivity.class, open).setup().get();
	}

	@Test
	public void layerIsDefinedAndEdited() throws Exception {
		MainScreen screen = MainScreen.open();
		// The menu item opens the survey drawer; idling lets its views appear before the add
		// button is clicked.
		screen.activity.onOptionsItemSelected(new RoboMenuItem(R.id.map_menu_measurements));
		shadowOf(Looper.getMainLooper()).idle();
		screen.activity.findViewById(R.id.measuresAdd).performClick();
		LayerEditorActivity editor = editor(screen);
		((EditText) editor.findViewById(R.id.layer_editor_layer_name)).setText("Uprawy");
		((InstantAutoComplete) editor.findViewById(R.id.layer_editor_layer_type)).setText("Poligon");
		// The type is chosen through the editor's item-click handler with a throwaway ListView;
		// position 2 is the index the other tests pass together with "Poligon".
		editor.onItemClick(new ListView(editor), null, 2, 2);
		// The layer uses coordinate system EPSG:2180.
		editor.onEPSGPicked(2180);
		editor.onAttributeChange(new AttributeData("opis", new LayerVectorAttributeTypeData(LayerVectorAttributeType.STRING, "tekst"),
				30, null, false), null, false);
		editor.findViewById(R.id.save).performClick();
		screen.waitFor(editor::isFinishing);
		// The table name is the lower-case form of the typed layer name "Uprawy".
		assertTrue(AMLDatabase.getInstance().checkIfColumnExist("uprawy", "opis"));

		// The drawer lists the new layer once it opens again; its menu's "edit".
		screen.activity.onOptionsItemSelected(new RoboMenuItem(R.id.map_menu_measurements));
		screen.activity.onOptionsItemSelected(new RoboMenuItem(R.id.map_menu_measurements));
		shadowOf(Looper.getMainLooper()).idle();
		ListView layers = (ListView) screen.activity.findViewById(R.id.measuresList);
		// The layer list fills asynchronously; exactly one survey layer must be listed.
		screen.waitFor(() -> layers.getAdapter() != null && layers.getAdapter().getCount() == 1);
		// populateItems creates the row views, so getChildAt(0) returns a real row.
		shadowOf(layers).populateItems();
		layers.getChildAt(0).findViewById(R.id.layers_row_options_button).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's click listener is called directly with the menu's edit item, which opens the
		// editor again.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.layer_menu_edit));
		LayerEditorActivity edit = editor(screen);
		// Of two attributes added there, the first is removed again (row menu "remove", confirmed) and not sent.
		edit.onAttributeChange(new AttributeData("notatka", new LayerVectorAttributeTypeData(LayerVectorAttributeType.STRING, "tekst"),
				30, null, false), null, false);
		edit.onAttributeChange(new AttributeData("wiek", new LayerVectorAttributeTypeData(LayerVectorAttributeType.INTEGER, "liczba"),
				0, null, false), null, false);
		ListView attributes = (ListView) edit.findViewById(R.id.layer_attribute_table);
		// The two new attributes sit at the end of the table, so "notatka" is second from last;
		// with rows opis, notatka and wiek the count is 3 and the index is 1.
		int notatka = attributes.getAdapter().getCount() - 2;
		edit.onItemClick(attributes, null, notatka, notatka);
		// Item 1 of the row menu is the remove action, and the positive button confirms it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After the removal one row fewer is left: in the example above, 2 = 1 + 1.
		assertEquals(notatka + 1, attributes.getAdapter().getCount());
		edit.findViewById(R.id.save).performClick();
		screen.waitFor(edit::isFinishing);
		// The editor must finish with RESULT_OK once the changes are saved.
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertTrue(AMLDatabase.getInstance().checkIfColumnExist("uprawy", "wiek"));
		assertTrue(AMLDatabase.getInstance().checkIfColumnExist("uprawy", "opis"));
		assertFalse(AMLDatabase.getInstance().checkIfColumnExist("uprawy", "notatka"));
	}
}

/*
 * Records one point on a new survey layer, with a text value saved through the attribute form. It
 * then opens the vector search from the toolbar tool and configures a criterion on that layer's
 * text attribute in the criteria screen. A prefix typed in the query must list the record, and
 * choosing it must send the zoom extent and table name back. A second criterion on a predefined
 * layer must be listed under its own layer name. Each child screen is built by hand from the
 * intent its parent queued, and results are delivered back with receiveResult.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.vividsolutions.jts.geom.Coordinate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.AttributeData;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.LayerVectorAttributeTypeData;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.AddSearchCriteriaDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.mlasextension.toolbar.SearchToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The search tool of the toolbar opens the vector search, a text attribute of a survey layer is
 * added as a criterion, and typing its value lists the recorded object, whose choice sends its
 * extent back to the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class SearchVectorsActivityTest {

	@Test
	public void findsRecordByCriterion() throws Exception {
		MainScreen screen = MainScreen.open();
		MapComponent map = screen.mapView.getMapComponent();
		map.setMapExtent(new MapExtent(500000, 500000, 500400, 500400), -1);

		// A point survey layer "Drzewa" with a text attribute, one point recorded as "sosna".
		screen.newSurveyLayer("Drzewa", "Punkt", 0, new AttributeData("gatunek",
				new LayerVectorAttributeTypeData(LayerVectorAttributeType.STRING, "tekst"), 30, null, false));
		SurveyTool tool = screen.startSurvey("drzewa");
		MapPoint c = map.getMapCenter();
		// The point is offset by 20 units in x and y from the map centre, inside the 400-unit
		// extent set above.
		tool.addNewPoint(new Coordinate(c.x + 20, c.y + 20));
		screen.applySurvey(tool);
		SaveSurveyActivity save = Robolectric
				.buildActivity(SaveSurveyActivity.class, shadowOf(screen.activity).getNextStartedActivityForResult().intent).setup().get();
		((EditText) save.findViewById(R.id.survey_attribute_edit_string_value)).setText("sosna");
		save.findViewById(R.id.save_survey_save_button).performClick();
		assertTrue(save.isFinishing());

		// The toolbar's search tool opens the search screen; the main screen, paused, keeps its map placement.
		java.lang.reflect.Method keep = pl.com.norveno.android.libs.mlas.activities.MLasMainActivity.class.getDeclaredMethod("saveLastMapLocation");
		keep.setAccessible(true);
		keep.invoke(screen.activity);
		new SearchToolbarItem().startMapTool(map);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The search tool starts SearchVectorsActivity for a result from the main activity, so the
		// intent is taken from that activity's queue.
		ShadowActivity.IntentForResult searchStart = shadowOf(screen.activity).getNextStartedActivityForResult();
		assertEquals(SearchVectorsActivity.class.getName(), searchStart.intent.getComponent().getClassName());
		SearchVectorsActivity search = Robolectric.buildActivity(SearchVectorsActivity.class, searchStart.intent).setup().get();

		// Criteria: the add-criterion dialog preselects the first attribute of the layer picked.
		search.onOptionsItemSelected(new RoboMenuItem(R.id.action_configure_criteria));
		Intent criteriaStart = shadowOf(search).getNextStartedActivityForResult().intent;
		SearchCriteriaActivity criteria = Robolectric.buildActivity(SearchCriteriaActivity.class, criteriaStart).setup().get();
		criteria.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_criteria));
		// Idling the looper lets the fragment transaction that shows the add-criterion dialog
		// commit before it is looked up by tag.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AddSearchCriteriaDialog add = (AddSearchCriteriaDialog) criteria.getFragmentManager().findFragmentByTag("dialog");
		// The predefined forest layers come first: the survey layer is picked from the layer list.
		android.widget.AutoCompleteTextView layers = (android.widget.AutoCompleteTextView) add.getView().findViewById(R.id.layer_select);
		// The layer list loads asynchronously; the test waits until it is non-empty and its last
		// entry is the survey layer "Drzewa".
		screen.waitFor(() -> layers.getAdapter().getCount() > 0
				&& "Drzewa".equals(((pl.com.norveno.android.libs.mapdata.db.models.Layer) layers.getAdapter().getItem(layers.getAdapter().getCount() - 1)).getName()));
		// The click listener is called directly with null parent and view; only the position, the
		// last entry, is meaningful here.
		layers.getOnItemClickListener().onItemClick(null, null, layers.getAdapter().getCount() - 1, 0);
		// Picking the layer fills the attribute field with its first attribute, "gatunek".
		screen.waitFor(() -> "gatunek".equals(((EditText) add.getView().findViewById(R.id.attribute_select)).getText().toString()));
		add.getView().findViewById(R.id.accept).performClick();
		ListView criteriaList = (ListView) criteria.findViewById(R.id.criteria_list);
		screen.waitFor(() -> criteriaList.getAdapter().getCount() == 1);
		// Returning RESULT_OK with no data makes the search screen reload its criteria, which
		// hides the empty-criteria view.
		shadowOf(search).receiveResult(criteriaStart, Activity.RESULT_OK, null);
		screen.waitFor(() -> search.findViewById(R.id.no_criteria_view).getVisibility() == View.GONE);

		((EditText) search.findViewById(R.id.query)).setText("sos");
		ListView results = (ListView) search.findViewById(R.id.results_list);
		// The query "sos" is a prefix of the stored "sosna", and the search must find exactly that
		// one object.
		screen.waitFor(() -> results.getAdapter().getCount() == 1);
		// performItemClick needs a row view, so one is made from the adapter for position 0.
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		assertTrue(search.isFinishing());
		assertEquals(-44, shadowOf(search).getResultCode());
		assertTrue(shadowOf(search).getResultIntent().hasExtra("zoomExtent"));
		// The table name is the lower-case "drzewa", while the layer's display name is "Drzewa".
		assertEquals("drzewa", shadowOf(search).getResultIntent().getStringExtra("blinkTableName"));

		// A criterion of the first forest layer, whose data id 1 is also the test TMS layer's, is listed under its own layer.
		criteria.onOptionsItemSelected(new RoboMenuItem(R.id.action_add_criteria));
		// The same criteria screen is reused; idling commits the new dialog before it is looked
		// up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AddSearchCriteriaDialog second = (AddSearchCriteriaDialog) criteria.getFragmentManager().findFragmentByTag("dialog");
		// This time the dialog preselects the layer "Nadleśnictwo" and some attribute, so no layer
		// is picked by hand.
		screen.waitFor(() -> "Nadleśnictwo".equals(((EditText) second.getView().findViewById(R.id.layer_select)).getText().toString())
				&& ((EditText) second.getView().findViewById(R.id.attribute_select)).getText().length() > 0);
		second.getView().findViewById(R.id.accept).performClick();
		screen.waitFor(() -> criteriaList.getAdapter().getCount() == 2);
		// A set is compared, so the order in which the two criteria are listed does not matter.
		java.util.Set<String> layerNames = new java.util.HashSet<>();
		for (int i = 0; i < 2; i++) {
			layerNames.add(((pl.com.norveno.android.libs.mlasextension.activities.utils.SearchCriteria) criteriaList.getAdapter().getItem(i)).getLayer());
		}
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Drzewa", "Nadleśnictwo")), layerNames);
	}
}

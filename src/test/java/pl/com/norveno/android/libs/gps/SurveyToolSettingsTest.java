/*
 * Walks the settings dialogs by item index. Row 10 opens the survey tool options, and the nested
 * list dialogs pick kilometres, then the WGS 84 and map-system panels. Each choice is checked in
 * AppProperties. The main looper is idled after each click so the work it posts runs before the
 * next dialog is fetched. A point is then added at 500000, 500000, and the texts of the panels to
 * draw are read through reflection and joined for substring checks.
 */
package pl.com.norveno.android.libs.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.apps.mlaspro.MainScreen.tapSettingsRow;

import android.app.AlertDialog;
import android.os.Looper;

import com.vividsolutions.jts.geom.Coordinate;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.norveno.android.apps.mlaspro.MainScreen;
import pl.com.norveno.android.apps.mlaspro.MountedStorageApplication;
import pl.com.norveno.android.apps.mlaspro.activities.MLasProSettingsActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.drawings.MapViewInfoPanelsContainer;
import pl.com.norveno.android.mapview.drawings.OnScreenInfoPanel;

/**
 * Settings → survey tool (the measurements section, beside the GPS rows whose helpers it
 * uses): units → length → kilometres, and info panels → coordinates in WGS 84 and in the map's
 * system, are stored for the survey tool; a survey then shows the last point in both panels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MountedStorageApplication.class)
public class SurveyToolSettingsTest {

	@Test
	public void unitsAndPanelsChosenAreStored() throws Exception {
		MainScreen main = MainScreen.open();
		MLasProSettingsActivity settings = main.openSettings();
		// Settings row 10 is the survey tool row; its options dialog becomes the latest alert
		// dialog.
		tapSettingsRow(settings, 10);
		AlertDialog options = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(options).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		// The second-level dialog opened by option 1 is fetched anew, since each click shows a
		// fresh dialog.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog length = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(length).clickOnItem(1);
		// The length dialog is dismissed and the looper idled before the stored unit is read.
		length.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("KILOMETER", AppProperties.getInstance().getMeasurementLengthUnit());

		// Dismisses the latest dialog left over from the first pass, so the next tap's dialog is
		// the one fetched.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		tapSettingsRow(settings, 10);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog panels = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Both panel items are ticked in the same multi-choice dialog before it is dismissed.
		shadowOf(panels).clickOnItem(0);
		shadowOf(panels).clickOnItem(1);
		panels.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// Arrays.toString is compared as a whole, so both the names and the order of the stored
		// panels must match.
		assertEquals("[COORDINATES_IN_WGS, COORDINATES_IN_MAP]", java.util.Arrays.toString(AppProperties.getInstance().getMeasurementToolVisibleInfoPanels()));

		// A survey then shows the last point's coordinates in both panels.
		main.newSurveyLayer("Punkty", "Punkt", 0);
		main.startSurvey("punkty").addNewPoint(new Coordinate(500000, 500000));
		// panelsToDraw is a private field of the container, so reflection is used to read the
		// panels actually drawn.
		Field shown = MapViewInfoPanelsContainer.class.getDeclaredField("panelsToDraw");
		shown.setAccessible(true);
		// Each text is followed by '|'. The checks below also need a '|' before the text, so they
		// only match panels that are not first in the list.
		StringBuilder texts = new StringBuilder();
		for (OnScreenInfoPanel panel : (List<OnScreenInfoPanel>) shown.get(main.mapView.getPanelsContainer())) {
			texts.append(panel.getTextToDraw()).append('|');
		}
		// The WGS 84 panel shows the point converted from the map system, in degrees, minutes and
		// seconds.
		assertTrue(texts.toString(), texts.toString().contains("|Szer.: 52°21'57.41\"N\nDł.: 19°0'0.00\"E|"));
		// The map panel shows the raw map coordinates as whole numbers.
		assertTrue(texts.toString(), texts.toString().contains("|X: 500000\nY: 500000|"));
	}
}

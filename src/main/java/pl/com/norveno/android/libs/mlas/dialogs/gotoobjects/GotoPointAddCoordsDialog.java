/*
 * Collects a point's coordinates in one of three tabbed forms and hands them to the map's goto
 * component. The first tab takes WGS84 north and east values as decimals or as text with a degree
 * sign. The second takes separate degree, minute and second fields. The third takes X and Y in the
 * project's EPSG system. On OK, addNewCoords picks the current tab's view, which validates the
 * input, builds a JTS point with an SRID, checks that it fits the reference system and submits it;
 * the dialog closes only when that submission returns true. Errors appear in separate alert
 * dialogs, and the latest validation dialog is kept so it can be closed with the fragment view.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotoobjects;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.Locale;

import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

/**
 * Fragment hosting the tabbed coordinate dialog; its three inner tab views share gotoComponent,
 * the number parser and the error dialogs defined here.
 */
public class GotoPointAddCoordsDialog extends DialogFragment {
    public static final String TAG = GotoPointAddCoordsDialog.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Looked up in onCreateDialog and used by every tab view to submit a validated point; the
     * boolean from addRealCoords decides whether the dialog closes.
     */
    private GotoObjectMapComponent gotoComponent;

    /**
     * Filled in onCreateDialog; the order in which tabs are added there is what addNewCoords maps
     * indexes 0, 1 and 2 to.
     */
    private TabHost tabHost = null;
    /**
     * One wrapper per tab, each holding its input fields and its own validate-and-submit method.
     */
    private Wgs84TabView wgs84View = null;
    private Wgs84DegTabView wgs84DegView = null;
    private CurrentEpsgTabView currentEpsgView = null;

    /**
     * Holds only the most recent validation error dialog; it is replaced when a new one is shown
     * and dismissed in onDestroyView so it does not outlive the fragment view.
     */
    private Dialog lastDialog = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent because builder.setView attaches it to the dialog.
        View view = inflater.inflate(R.layout.goto_point_add_coords_dialog, null);

        // Fetched from the map singleton each time the dialog is built, before any tab can submit.
        gotoComponent = MapComponent.getInstance().getMapViewComponents()
            .getComponent(GotoObjectMapComponent.class);
        
        tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        // A TabHost obtained through findViewById must be set up before any tab is added.
        tabHost.setup();

        // Tabs go in the order WGS84 decimal, WGS84 degrees, project EPSG; addNewCoords depends on
        // this order through the tab index.
        addNewTabSpec(TabTag.WGS_84, getString(R.string.goto_point_add_coords_wgs84_tab),
                R.id.goto_point_add_coords_wgs84_tab);

        addNewTabSpec(TabTag.WGS_84_DEG, getString(R.string.goto_point_add_coords_wgs84_deg_tab),
                R.id.goto_point_add_coords_wgs84_deg_tab);

        addNewTabSpec(TabTag.CURRENT_EPSG, prepareCurrentEpsgString(),
                R.id.goto_point_add_coords_project_epsg_tab);

        // Opens on the decimal WGS84 form.
        tabHost.setCurrentTab(0);

        wgs84View = new Wgs84TabView(view.findViewById(R.id.goto_point_add_coords_wgs84_tab));
        wgs84DegView =
            new Wgs84DegTabView(view.findViewById(R.id.goto_point_add_coords_wgs84_deg_tab));
        currentEpsgView =
            new CurrentEpsgTabView(view.findViewById(R.id.goto_point_add_coords_project_epsg_tab));

        ((TextView) view.findViewById(R.id.goto_point_add_coords_project_epsg_label))
            .setText(prepareCurrentEpsgString());

        // Both buttons share one listener; the positive button's click handling is replaced once
        // the dialog is shown.
        builder.setPositiveButton(R.string.ok, buttonOnClickListener);
        builder.setNegativeButton(R.string.cancel, buttonOnClickListener);

        builder.setTitle(R.string.goto_point_add_coords_title);

        builder.setView(view);
        
        final AlertDialog dialog = builder.create();
        
        //override button onClick listener to prevent auto dismissing
        dialog.setOnShowListener(new OnShowListener() {
            
            @Override
            public void onShow(DialogInterface dialogInterface) {
                //just override the onClickListener because it is new instance of button
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Setting a listener directly on the button view skips the dialog's own handler.
                // The dialog therefore stays open after a failed validation, with the entered
                // values still in place, and closes only when addNewCoords dismisses it.
                b.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        addNewCoords();
                    }
                });
            }
        });

        // Touching outside the dialog cancels it, which has the same effect as pressing Cancel.
        dialog.setCanceledOnTouchOutside(true);
        
        return dialog;
    }

    /**
     * Builds the label from a string prefix and the project EPSG code, read from AppProperties
     * each time the method is called.
     */
    private String prepareCurrentEpsgString() {
        return getString(R.string.current_epsg_prefix)
                + String.valueOf(AppProperties.getInstance().getProjectEpsg());
    }

    @Override
    public void onDestroyView() {
        // Closes an error dialog that is still open so it is not left showing after the fragment
        // view is gone.
        if (this.lastDialog != null) {
            this.lastDialog.dismiss();
            this.lastDialog = null;
        }
        
        super.onDestroyView();
    }

    /**
     * The tag identifies the tab in the host; the content is an existing view id inside the
     * inflated layout, not a newly created view.
     */
    private TabSpec addNewTabSpec(String tag, String indicatorLabel, int contentViewId) {
        TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setIndicator(indicatorLabel);
        tabSpec.setContent(contentViewId);
        tabHost.addTab(tabSpec);

        return tabSpec;
    }

    /**
     * Dispatches on the selected tab index and dismisses only when that tab's view reports the
     * point was accepted; an index outside 0 to 2 does nothing.
     */
    private void addNewCoords() {
        if (tabHost.getCurrentTab() == 0) {
            if (this.wgs84View.addNewCoords()) {
                this.dismiss();
            }
        } else if (tabHost.getCurrentTab() == 1) {
            if (this.wgs84DegView.addNewCoords()) {
                this.dismiss();
            }
        } else if (tabHost.getCurrentTab() == 2) {
            if (this.currentEpsgView.addNewCoords()) {
                this.dismiss();
            }
        }
    }

    /**
     * Number parser shared by all tabs. It trims the text, turns a decimal comma into a dot, and
     * returns null for null, empty or unparseable text instead of throwing; for example, 52,25
     * gives 52.25 and 52a gives null.
     */
    private Double parseDoubleValue(String doubleStr) {
        Double d = null;

        if (!StringUtils.isNullOrEmpty(doubleStr)) {
            String s = doubleStr.trim().replace(',', '.');
            
            try {
                d = Double.valueOf(s);
            } catch (NumberFormatException nfe) {
                // not a number, null is returned
            }
        }

        return d;
    }

    /**
     * Decimal WGS84 form: each of the north and east fields may hold a plain number or text
     * containing the degree sign, which is read by degreesToDecimal.
     */
    private class Wgs84TabView {
        public final EditText nCoord;
        public final EditText eCoord;

        public Wgs84TabView(View tabContent) {
            this.nCoord = (EditText) tabContent.findViewById(R.id.goto_point_add_coords_wgs84_n);
            this.eCoord = (EditText) tabContent.findViewById(R.id.goto_point_add_coords_wgs84_e);
        }

        /**
         * Both fields are validated before any error is shown, so a single dialog lists every
         * problem. Only then is a point built, with the east value first and the north value
         * second, tagged with the WGS84 SRID and range checked before submission.
         */
        public boolean addNewCoords() {
            String nStr = this.nCoord.getText().toString().trim();
            String eStr = this.eCoord.getText().toString().trim();

            StringBuilder validationMessage = new StringBuilder();

            validateCoordValue(nStr,
                    getString(R.string.goto_point_add_coords_wgs84_n), validationMessage);

            validateCoordValue(eStr,
                    getString(R.string.goto_point_add_coords_wgs84_e), validationMessage);

            boolean result;
            if (validationMessage.length() > 0) {
                showValidationError(validationMessage.toString());

                result = false;
            } else {
                // Validation has already passed, so both getCoordDecimalValue calls return
                // non-null values here.
                Point newPoint = JtsGeometryHelper.createPoint(
                        getCoordDecimalValue(eStr), getCoordDecimalValue(nStr));

                newPoint.setSRID(SpatialReferenceSystem.WGS84.srid);

                // A point outside the WGS84 area gets a warning naming the system, and the dialog
                // stays open.
                if (ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(newPoint,
                        SpatialReferenceSystem.WGS84.srid)) {
                    result = gotoComponent.addRealCoords(SpatialReferenceSystem.WGS84.srid,
                            newPoint.getX(), newPoint.getY());
                } else {
                    showIncopabilityPoint(getString(R.string.goto_point_add_coords_wgs84));
                    result = false;
                }
            }

            return result;
        }

        /**
         * Uses the same switch on the degree sign as validateCoordValue, so a value that passed
         * validation is parsed the same way here.
         */
        private Double getCoordDecimalValue(String coordStr) {
            return isCoordInDegrees(coordStr) ? degreesToDecimal(coordStr)
                    : parseDoubleValue(coordStr);
        }

        // 176 is the degree sign
        private boolean isCoordInDegrees(String coordStr) {
            return coordStr.indexOf((char) 176) >= 0;
        }

        /**
         * Appends a message naming the field when the text is empty or does not parse; text with a
         * degree sign is checked with degreesToDecimal, and other text with parseDoubleValue. The
         * boolean result is true only when nothing was appended.
         */
        private boolean validateCoordValue(String coordStr, String fieldName,
                StringBuilder validationMessage) {
            
            boolean result = false;
            
            if (coordStr.length() == 0) {
                String message = String.format(getString(
                        R.string.goto_point_add_coords_error_empty_value_format), fieldName);

                validationMessage.append(message);
            } else if (isCoordInDegrees(coordStr)) {
                if (degreesToDecimal(coordStr) == null) {
                    String message = String.format(getString(
                            R.string.goto_point_add_coords_error_invalid_value_format), fieldName);

                    validationMessage.append(message);
                } else {
                    result = true;
                }
            } else {
                if (parseDoubleValue(coordStr) == null) {
                    String message = String.format(getString(
                            R.string.goto_point_add_coords_error_invalid_value_format), fieldName);

                    validationMessage.append(message);
                } else {
                    result = true;
                }
            }

            return result;
        }

        /**
         * Collects each unbroken run of ASCII digits as one string and drops every other
         * character, so 12°30'15 gives 12, 30 and 15, while text without digits gives an empty
         * array.
         */
        public String[] splitToNumberParts(String str) {
            ArrayList<String> partList = new ArrayList<String>();

            String part = "";
            for (char chr : str.toCharArray()) {
                if (chr >= '0' && chr <= '9') {
                    part += chr;
                } else {
                    if (part.length() > 0) {
                        partList.add(part);
                    }

                    part = "";
                }
            }

            if (part.length() > 0) {
                partList.add(part);
            }

            return partList.toArray(new String[partList.size()]);
        }

        /**
         * Reads up to three digit groups as degrees, minutes and seconds and ignores any further
         * groups. For example, 52°15'30 gives 30/3600 + 15/60 + 52 = 52.258333. Null is returned
         * when no digits are found.
         */
        private Double degreesToDecimal(String coord) {
            Double d = null;
            String[] parts = splitToNumberParts(coord);

            if (parts.length != 0) {
                double decimalVal = 0.0;

                // Integer.valueOf throws NumberFormatException for a digit group too large for an
                // int; that exception is caught and null is returned.
                try {
                    if (parts.length > 2) {
                        decimalVal = Integer.valueOf(parts[2]) / 3600.0;
                    }

                    if (parts.length > 1) {
                        decimalVal = decimalVal + Integer.valueOf(parts[1]) / 60.0;
                    }

                    decimalVal = decimalVal + Integer.valueOf(parts[0]);

                    // Only the first character decides the sign, so -52°15' gives -52.25. The
                    // caller trims the text first, and coord is non-empty here because it produced
                    // at least one part.
                    if (coord.charAt(0) == '-') {
                        decimalVal = -decimalVal;
                    }

                    d = decimalVal;
                } catch (NumberFormatException e) {
                    // invalid degree string, null is returned
                }
            }

            return d;
        }
    }

    /**
     * Degree, minute and second form with three separate fields per axis; degrees are required,
     * while minutes and seconds are optional.
     */
    private class Wgs84DegTabView {
        private final EditText nDegCoord;
        private final EditText nDegMinCoord;
        private final EditText nDegSecCoord;
        private final EditText eDegCoord;
        private final EditText eDegMinCoord;
        private final EditText eDegSecCoord;

        public Wgs84DegTabView(View tabContainer) {
            this.nDegCoord =
                (EditText) tabContainer.findViewById(R.id.goto_point_add_coords_wgs84_n_deg);
            this.nDegMinCoord =
                (EditText) tabContainer.findViewById(R.id.goto_point_add_coords_wgs84_n_min);
            this.nDegSecCoord =
                (EditText) tabContainer.findViewById(R.id.goto_point_add_coords_wgs84_n_sec);
            this.eDegCoord =
                (EditText) tabContainer.findViewById(R.id.goto_point_add_coords_wgs84_e_deg);
            this.eDegMinCoord =
                (EditText) tabContainer.findViewById(R.id.goto_point_add_coords_wgs84_e_min);
            this.eDegSecCoord =
                (EditText) tabContainer.findViewById(R.id.goto_point_add_coords_wgs84_e_sec);
        }

        /**
         * Follows the same validate, build, range-check and submit steps as the decimal tab, but
         * builds the point from the combined parts of each axis.
         */
        public boolean addNewCoords() {
            StringBuilder validationMessage = new StringBuilder();

            String nDeg = this.nDegCoord.getText().toString().trim();
            String nMin = this.nDegMinCoord.getText().toString().trim();
            String nSec = this.nDegSecCoord.getText().toString().trim();
            String eDeg = this.eDegCoord.getText().toString().trim();
            String eMin = this.eDegMinCoord.getText().toString().trim();
            String eSec = this.eDegSecCoord.getText().toString().trim();

            validateCoordValue(getString(R.string.goto_point_add_coords_wgs84_n),
                    nDeg, nMin, nSec, validationMessage);

            validateCoordValue(getString(R.string.goto_point_add_coords_wgs84_e),
                    eDeg, eMin, eSec, validationMessage);

            boolean result;
            if (validationMessage.length() > 0) {
                showValidationError(validationMessage.toString());

                result = false;
            } else {
                // The conversion runs only after validation because degreePartsToDecimalCoord
                // unboxes parseDoubleValue results, and unboxing null throws.
                Point newPoint = JtsGeometryHelper.createPoint(
                        degreePartsToDecimalCoord(eDeg, eMin, eSec),
                        degreePartsToDecimalCoord(nDeg, nMin, nSec));

                newPoint.setSRID(SpatialReferenceSystem.WGS84.srid);

                if (ReferenceSystemCompatibility.checkIfGeometryFitsReferenceSystem(newPoint,
                        SpatialReferenceSystem.WGS84.srid)) {
                    result = gotoComponent.addRealCoords(SpatialReferenceSystem.WGS84.srid,
                            newPoint.getX(), newPoint.getY());
                } else {
                    showIncopabilityPoint(getString(R.string.goto_point_add_coords_wgs84));
                    result = false;
                }
            }

            return result;
        }

        /**
         * Minutes and seconds take the sign of the degrees so that they add to its magnitude:
         * degrees -52, minutes 15 and seconds 0 give -52 - 15/60 = -52.25. Empty minute or second
         * text is skipped.
         */
        private double degreePartsToDecimalCoord(String deg, String min, String sec) {
            double coordVal = parseDoubleValue(deg);

            double sign;

            if (coordVal >= 0) {
                sign = 1;
            } else {
                sign = -1;
            }

            if (min.length() > 0) {
                coordVal = coordVal + sign * parseDoubleValue(min) / 60.0;
            }

            if (sec.length() > 0) {
                coordVal = coordVal + sign * parseDoubleValue(sec) / 3600.0;
            }

            return coordVal;
        }

        /**
         * Adds an empty-value message when degrees are missing, or one invalid-value message when
         * degrees or any filled-in minute or second field fails to parse; empty minutes and
         * seconds are accepted.
         */
        private boolean validateCoordValue(String fieldName, String degStr, String minStr,
                String secStr, StringBuilder validationMessage) {
            boolean result = false;

            if (degStr.length() == 0) {
                String message = String.format(getString(
                        R.string.goto_point_add_coords_error_empty_value_format), fieldName);

                validationMessage.append(message);
            } else {
                if ((parseDoubleValue(degStr) == null)
                        || (minStr.length() > 0 && parseDoubleValue(minStr) == null)
                        || (secStr.length() > 0 && parseDoubleValue(secStr) == null)) {

                    String message = String.format(getString(
                            R.string.goto_point_add_coords_error_invalid_value_format), fieldName);

                    validationMessage.append(message);
                } else {
                    result = true;
                }
            }

            return result;
        }
    }

    /**
     * Form for plain numeric coordinates in the project's EPSG system.
     */
    private class CurrentEpsgTabView {
        private final EditText yCoord;
        private final EditText xCoord;

        public CurrentEpsgTabView(View tabContainer) {
            // As in PL-1992, X is the northing and Y the easting, so xCoord (the _x view) gives
            // the point's map Y and yCoord (the _y view) its map X in createPoint below.
            this.yCoord =
                (EditText) tabContainer.findViewById(R.id.goto_point_add_coords_current_epsg_y);
            this.xCoord =
                (EditText) tabContainer.findViewById(R.id.goto_point_add_coords_current_epsg_x);
        }

        /**
         * The project EPSG code is read when the button is pressed, not cached from the time the
         * dialog was created.
         */
        public boolean addNewCoords() {
            String xStr = this.xCoord.getText().toString().trim();
            String yStr = this.yCoord.getText().toString().trim();

            StringBuilder validationMessage = new StringBuilder();

            validateCoordValue(xStr, getString(R.string.goto_point_add_coords_u1992_x),
                    validationMessage);

            validateCoordValue(yStr, getString(R.string.goto_point_add_coords_u1992_y),
                    validationMessage);

            boolean result;
            if (validationMessage.length() > 0) {
                showValidationError(validationMessage.toString());

                result = false;
            } else {
                int projectEpsg = AppProperties.getInstance().getProjectEpsg();

                Point newPoint = JtsGeometryHelper.createPoint(
                        parseDoubleValue(yStr), parseDoubleValue(xStr));

                newPoint.setSRID(projectEpsg);

                // Checked against the project's reference system; on failure the warning shows the
                // numeric EPSG code as the system name.
                if (ReferenceSystemCompatibility.checkIfGeometryFitsProjectsReferenceSystem(newPoint)) {
                    result = gotoComponent.addRealCoords(projectEpsg,
                            newPoint.getX(), newPoint.getY());
                } else {
                    showIncopabilityPoint(String.valueOf(projectEpsg));
                    result = false;
                }
            }

            return result;
        }

        private boolean validateCoordValue(String coordStr, String fieldName,
                StringBuilder validationMessage) {
            boolean result = false;
            
            if (coordStr.length() == 0) {
                String message = String.format(getString(
                        R.string.goto_point_add_coords_error_empty_value_format), fieldName);

                validationMessage.append(message);
            } else {
                if (parseDoubleValue(coordStr) == null) {
                    String message = String.format(getString(
                            R.string.goto_point_add_coords_error_invalid_value_format), fieldName);

                    validationMessage.append(message);
                } else {
                    result = true;
                }
            }

            return result;
        }
    }

    /**
     * Default button path: positive submits through addNewCoords, just like the replaced listener,
     * and negative dismisses.
     */
    private final DialogInterface.OnClickListener buttonOnClickListener =
        new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    addNewCoords();
                } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                    dismiss();
                }
            }
        };

    /**
     * Closes any earlier error dialog first, so only one is tracked and open at a time, then
     * stores the new one for onDestroyView.
     */
    private void showValidationError(String message) {
        if (this.lastDialog != null) {
            this.lastDialog.dismiss();
            this.lastDialog = null;
        }
        
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_error)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(message)
                .setNeutralButton(R.string.close, null)
                .create();
        
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        
        this.lastDialog = dialog;
    }

    /**
     * Warns that the point lies outside the named reference system. This dialog is not stored in
     * lastDialog, so onDestroyView does not close it. The message is formatted with the English
     * locale.
     */
    private void showIncopabilityPoint(String refSysName) {
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.dialog_title_warning)
            .setIcon(R.drawable.ic_action_warning)
            .setNeutralButton(R.string.ok, null)
            .setMessage(String.format(Locale.ENGLISH, getString(
                    R.string.goto_point_add_coods_wrong_point), refSysName))
            .show();
    }

    /**
     * Tags passed to newTabSpec; the submit logic picks a tab by index, not by these values.
     */
    private static class TabTag {
        public static final String WGS_84 = "WGS_84";
        public static final String WGS_84_DEG = "WGS_84_DEG";
        public static final String CURRENT_EPSG = "CURRENT_EPSG";
    }
}

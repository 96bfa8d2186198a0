/*
 * Lets the user define a vector measurement layer (display name, geometry type, group, EPSG code
 * and attribute list) and then either creates it or adds and changes attributes on an existing
 * one. onCreate builds the form, loads existing group names in the background and, in edit mode,
 * fills the form from the database through fillFields. The AttributeAdapter holds the attribute
 * rows and the indices of rows added or changed in this session, and the attribute dialog
 * callbacks go through it. Save runs validateInputs and then CreateTableTask for a new layer or
 * AlterTableTask for an existing one. Each task shows a progress fragment, does its database work
 * off the UI thread and finishes the activity with RESULT_OK on success. The running task is
 * handed to the recreated activity through onRetainNonConfigurationInstance and setActivity.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.epsg.BaseEPSGPickerDialog;
import pl.com.norveno.android.libs.commons.epsg.EPSGLastChoicePersister;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.commons.views.EmptyTextWatcher;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.commons.views.MarqueeTextView;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeValue;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.AttributeData;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeEditorDialog.LayerVectorAttributeTypeData;
import pl.com.norveno.android.libs.mlas.dialogs.MapEPSGPickerDialog;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.SldHelper;

/**
 * Activity for editing the layers.
 */
public class LayerEditorActivity extends OrmLiteBaseActivity<MetaDatabaseHelper> implements
        View.OnClickListener, AdapterView.OnItemClickListener, BaseEPSGPickerDialog.OnEPSGPickedHandler,
        AttributeEditorDialog.OnAttributeChangeListener {
    private static final String TAG = LayerEditorActivity.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Prefixed to the code shown on the EPSG button by onEPSGPicked, so a picked 4326 shows as
     * "EPSG:4326"; validateInputs checks the button text for this prefix to decide whether a code
     * has been chosen.
     */
    public static final String EPSG_PREFIX = "EPSG:";
    /**
     * Used with String.matches, which must match the whole string, so it is true exactly when the
     * first character is a digit: "2nd road" matches, "Road 2" does not.
     */
    private static final String STARTS_WITH_DIGIT_PATTERN = "\\d+.*";

    /**
     * Intent extra read in onCreate: true opens an existing layer for attribute changes, and false
     * or absent creates a new layer.
     */
    public static final String LAYER_EDIT_MODE_KEY = "layerEditModeKey";
    public static final String ATTRIBUTE_EDIT_MODE_KEY = "attributeEditModeKey";
    /**
     * Intent extra holding the MapLayer id that fillFields loads; -1 is used when it is absent.
     */
    public static final String LAYER_ID = "layerId";

    /**
     * Bundle keys for the adapter's attribute list and its list of changed row indices, written in
     * onSaveInstanceState and read back in onRestoreInstanceState.
     */
    private static final String ATTRIBUTE_LIST_KEY = "attributeListKey";
    private static final String CHANGED_ATTRIBUTE_IDS_KEY = "newAttributeListKey";
    /**
     * Bundle key for mSelectedEpsg; restoring it always calls onEPSGPicked, so the button text and
     * the field come back together.
     */
    public static final String SRS_KEY = "srsKey";
    /**
     * Bundle key for the chosen LayerVectorType enum only; the display label is rebuilt from
     * string resources on restore.
     */
    public static final String LAYER_TYPE_KEY = "layerTypeKey";

    private EditText mLayerName = null;
    private InstantAutoComplete mLayerType = null;
    private InstantAutoComplete mLayerGroup = null;
    private ArrayAdapter<String> mLayerGroupAdapter;
    private LayerTypeAdapter mLayerTypeAdapter = null;
    private ImageButton mAddButton = null;
    private Button mLayerEpsg = null;
    private ListView mAttrList = null;
    private AttributeAdapter mAttrListAdapter = null;
    /**
     * Set by a pick in the type dropdown, by fillFields or by onRestoreInstanceState, and stays
     * null until one of these runs. Save and addGeneralAttributes read its type.
     */
    private LayerTypeData mSelectedLayerType;

    /**
     * False when creating a new layer. True when editing an existing one, where name, type, group
     * and EPSG are disabled and only the attribute list can change.
     */
    private boolean layerEditMode = false;
    /**
     * MapLayer id stored by fillFields and passed to AlterTableTask on save.
     */
    private int layerId;
    /**
     * Written by showAttributeEditor before the dialog opens and read in onAttributeChange when
     * the dialog reports back, to choose between modifying an existing row and adding a new one.
     */
    private boolean attributeEditMode;
    /**
     * Stays 0 until onEPSGPicked runs. It is passed to the create task as the layer CRS and saved
     * under SRS_KEY.
     */
    private int mSelectedEpsg = 0;

    /**
     * Implemented by both save tasks so that an activity recreated after a configuration change
     * can give the running task its new instance for the UI work in onPostExecute.
     */
    public interface AsyncTaskConfigChange {
        void setActivity(OrmLiteBaseActivity<MetaDatabaseHelper> activity);
    }

    /**
     * The last save task started. onRetainNonConfigurationInstance returns it and onCreate
     * reattaches it.
     */
    private AsyncTaskConfigChange asyncTask = null;
    /**
     * Fetched once in onCreate. It is used by the background query in requestLayerGroups, so it
     * must be set before that call.
     */
    private Dao<LayerVector, Integer> layerVectorDao;

    /**
     * The shared Edit/Remove menu for attribute rows. prepareActionItems filters out the Remove
     * entry by titleResource rather than copying a fixed subset.
     */
    private static final ActionItem[] actionItemsAttribute = {
            new ActionItem(R.drawable.common_pencil, R.string.edit),
            new ActionItem(R.drawable.common_trashcan, R.string.remove)
    };

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The DAO is fetched first because requestLayerGroups uses it, and every view is bound
        // before setEditMode and fillFields touch them.
        super.onCreate(savedInstanceState);
        layerEditMode = getIntent().getBooleanExtra(LAYER_EDIT_MODE_KEY, false);
        try {
            layerVectorDao = getHelper().getDaoFor(LayerVector.class);
        } catch (SQLException e) {
            // Without the DAO the group lookup cannot run, so the failure is raised unchecked and
            // activity creation stops.
            throw new IllegalStateException(e);
        }

        setContentView(R.layout.activity_layer_editor);
        setTitle(R.string.edit_measurement_layer_title);
        mLayerName = (EditText)findViewById(R.id.layer_editor_layer_name);
        // Clears the error that validateInputs put on the name field as soon as it holds any text
        // again.
        mLayerName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (!s.toString().isEmpty())
                    mLayerName.setError(null);
            }
        });

        // The three geometry types offered in the dropdown. LayerTypeData.toString supplies the
        // label the field shows after a pick.
        List<LayerTypeData> layerTypes = new ArrayList<LayerTypeData>();
        layerTypes.add(new LayerTypeData(LayerVectorType.POINT, getText(R.string.layer_editor_layer_type_point)));
        layerTypes.add(new LayerTypeData(LayerVectorType.LINE, getText(R.string.layer_editor_layer_type_line)));
        layerTypes.add(new LayerTypeData(LayerVectorType.POLYGON, getText(R.string.layer_editor_layer_type_polygon)));
        mLayerTypeAdapter = new LayerTypeAdapter();
        mLayerTypeAdapter.setLayerTypes(layerTypes);
        mLayerType = (InstantAutoComplete) findViewById(R.id.layer_editor_layer_type);
        mLayerType.setAdapter(mLayerTypeAdapter);
        mLayerType.setOnItemClickListener(this);
        mLayerType.addTextChangedListener(new EmptyTextWatcher(mLayerType, getString(R.string.empty_value_error)));

        // Starts empty; requestLayerGroups replaces its content once the background query
        // completes.
        mLayerGroupAdapter = new ArrayAdapter<String>(this, R.layout.autocomplete_dropdown_item,
                new ArrayList<String>());
        mLayerGroup = (InstantAutoComplete) findViewById(R.id.layer_editor_layer_group);
        mLayerGroup.setAdapter(mLayerGroupAdapter);
        requestLayerGroups();

        mLayerEpsg = (Button)findViewById(R.id.layer_editor_layer_epsg);
        mLayerEpsg.setOnClickListener(this);
        // Only a first setting; setEditMode below applies the same check combined with the edit
        // mode.
        mLayerEpsg.setEnabled(isEpsgChangePossible());

        // The config string is parsed with Boolean.valueOf, so any value other than a
        // case-insensitive "true" hides the whole group row.
        if (!Boolean.valueOf(getString(R.string.layer_editor_activity_config_group_visible)))
            findViewById(R.id.layer_editor_layer_group_layout).setVisibility(View.GONE);

        mAddButton = (ImageButton) findViewById(R.id.layer_attribute_add_button);
        mAddButton.setOnClickListener(this);
        // The adapter keeps the edit mode so that getView greys out rows that cannot change and
        // modAttribute applies the stricter edit-mode rules.
        mAttrListAdapter = new AttributeAdapter(layerEditMode);
        mAttrList = (ListView) findViewById(R.id.layer_attribute_table);
        mAttrList.setAdapter(mAttrListAdapter);
        mAttrList.setOnItemClickListener(this);

        ((Button)findViewById(R.id.cancel)).setOnClickListener(this);
        ((Button)findViewById(R.id.save)).setOnClickListener(this);

        setEditMode();

        if (layerEditMode) {
            // Fills every field from the stored layer and finishes the activity if the layer
            // cannot be read.
            fillFields(getIntent().getIntExtra(LAYER_ID, -1));
        }

        // Default inputs apply only on a fresh start of a new layer. After recreation the EPSG code
        // comes back from SRS_KEY in onRestoreInstanceState.
        if (savedInstanceState == null && !layerEditMode)
            setDefaultFormInputs();

        // Returns what the previous instance gave back from onRetainNonConfigurationInstance. The
        // task is pointed at this instance so its onPostExecute dismisses the progress and
        // finishes the live activity.
        Object task = getLastNonConfigurationInstance();
        if (null != task) {
            asyncTask = (AsyncTaskConfigChange) task;
            asyncTask.setActivity(this);
        }
    }

    /**
     * Takes the EPSG code from getLastPickedEPSGCode and falls back to the default_epsg resource
     * on null. A numeric value is stored as the last pick for the map and shown through
     * onEPSGPicked. A non-numeric one only logs a warning and leaves the EPSG selection unset.
     */
    private void setDefaultFormInputs() {
        String defaultCrsStr = getLastPickedEPSGCode();
        if (defaultCrsStr == null) {
            defaultCrsStr = getString(R.string.default_epsg);
        }
        if (!(StringUtils.isNullOrEmpty(defaultCrsStr))) {
            int defaultCrs;
            try {
                // Parsing "2180" gives 2180. Text such as "abc" throws NumberFormatException, and
                // the persist and display calls below are skipped.
                defaultCrs = Integer.valueOf(defaultCrsStr);
                EPSGLastChoicePersister.setLastPickedCodeForMap(this, defaultCrsStr);
                onEPSGPicked(defaultCrs);
            }
            catch (NumberFormatException e) {
                Log.w(TAG, "Default crs is wrong!");
            }
        }
    }

    /**
     * Gets the last picked EPSG code.
     * Reads from project properties; subclasses may override.
     */
    protected String getLastPickedEPSGCode() {
        // Default source of the EPSG code, taken from the project properties and turned into text
        // so that setDefaultFormInputs can parse it back.
        return String.valueOf(AppProperties.getInstance().getProjectEpsg());
    }

    /**
     * Returns false here, so the EPSG button stays disabled in both modes. A subclass returning
     * true enables it only when creating a layer, because setEditMode also requires
     * !layerEditMode.
     */
    protected boolean isEpsgChangePossible() {
        return false;
    }

    /**
     * Disables the name, type and group inputs when an existing layer is edited, and enables the
     * EPSG button only for a new layer when isEpsgChangePossible allows it.
     */
    private void setEditMode() {
        mLayerName.setEnabled(!layerEditMode);
        mLayerType.setEnabled(!layerEditMode);
        mLayerGroup.setEnabled(!layerEditMode);
        mLayerEpsg.setEnabled(!layerEditMode && isEpsgChangePossible());
    }

    // methods used during the edit mode
    private void fillFields(final int layerId) {
        this.layerId = layerId;
        MapLayer mapLayer;
        try {
            mapLayer = getHelper().getDaoFor(MapLayer.class).queryForId(layerId);
            Layer layer = mapLayer.getLayer();
            // Runs on the layer before its data is read and cast to LayerVector on the next line.
            QueryHelper.getLayerData(getHelper(), layer);
            LayerVector layerVector = (LayerVector) layer.getData();
            LayerVectorType layerType = LayerVectorType.fromGeneralLayerType(layerVector.getType());
            // The attribute collection is copied into a plain list before it is iterated.
            List<LayerVectorAttribute> layerVectorAttributes = new ArrayList<LayerVectorAttribute>(layerVector.getAttributes());
            List<AttributeData> attributes = new ArrayList<AttributeData>();
            for (LayerVectorAttribute attr : layerVectorAttributes) {
                if (attr.isVisible()) {
                    LayerVectorAttributeTypeData typeData = new LayerVectorAttributeTypeData(attr.getTypeEnum(),
                            prepareAttributeTypeName(attr.getTypeEnum()));
                    List<String> dict = new ArrayList<String>();
                    for (LayerVectorAttributeDict item : attr.getDictionary()) {
                        dict.add(item.getValue());
                    }
                    attributes.add(new AttributeData(attr.getName(), typeData, attr.getLength(), dict, attr.isRequired()));
                }
            }
            mLayerName.setText(layer.getName());
            // Rebuilds the LayerTypeData even though the user never picked from the dropdown,
            // because save and onSaveInstanceState both read mSelectedLayerType.
            switch (layerType) {
                case LINE:
                    mSelectedLayerType = new LayerTypeData(LayerVectorType.LINE, getText(R.string.layer_editor_layer_type_line));
                    break;
                case POLYGON:
                    mSelectedLayerType = new LayerTypeData(LayerVectorType.POLYGON, getText(R.string.layer_editor_layer_type_polygon));
                    break;
                case POINT:
                    mSelectedLayerType = new LayerTypeData(LayerVectorType.POINT, getText(R.string.layer_editor_layer_type_point));
                    break;
            }
            mLayerType.setText(mSelectedLayerType.name);
            mLayerGroup.setText(layerVector.getMeasureGroup());
            // Shows the stored CRS on the button and sets mSelectedEpsg, the same path a manual
            // pick takes.
            onEPSGPicked(layerVector.getCrs());
            // The changed-index list stays empty, so every loaded row counts as existing: only
            // STRING or DICTIONARY rows can then be opened, and only for their dictionary.
            mAttrListAdapter.setAttributes(attributes);
        } catch (SQLException e) {
            Log.e(TAG, "Unable to load layer: " + e.getMessage());
            Toast.makeText(this, R.string.error_loading_style_to_edit, Toast.LENGTH_SHORT).show();
            finish();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Unable to read layer type: " + e.getMessage());
            Toast.makeText(this, R.string.error_loading_style_to_edit, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Maps an attribute type to its localized label for the type column. Any type not listed, such
     * as the general and geometry types, falls back to the enum's defaultName.
     */
    private String prepareAttributeTypeName(LayerVectorAttributeType attributeType) {
        String typeName;
        switch (attributeType) {
            case STRING:
                typeName = getString(R.string.layer_editor_attribute_type_string);
                break;
            case INTEGER:
                typeName = getString(R.string.layer_editor_attribute_type_integer);
                break;
            case DOUBLE:
                typeName = getString(R.string.layer_editor_attribute_type_double);
                break;
            case DATE:
                typeName = getString(R.string.layer_editor_attribute_type_date);
                break;
            case TIME:
                typeName = getString(R.string.layer_editor_attribute_type_time);
                break;
            case PHOTO:
                typeName = getString(R.string.layer_editor_attribute_type_photo);
                break;
            case MOVIE:
                typeName = getString(R.string.layer_editor_attribute_type_movie);
                break;
            case RECORD:
                typeName = getString(R.string.layer_editor_attribute_type_record);
                break;
            case DICTIONARY:
                typeName = getString(R.string.layer_editor_attribute_type_dictionary);
                break;
            default:
                typeName = attributeType.defaultName;
        }
        return typeName;
    }

    /** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The cast relies on the adapter holding an ArrayList, as the lists built in fillFields
        // and the adapter's own default are.
        if (mAttrListAdapter.getAttributes() != null)
            outState.putParcelableArrayList(ATTRIBUTE_LIST_KEY, (ArrayList<AttributeData>) mAttrListAdapter.getAttributes());
        if (mAttrListAdapter.getChangedIds() != null)
            outState.putIntegerArrayList(CHANGED_ATTRIBUTE_IDS_KEY, mAttrListAdapter.getChangedIds());
        outState.putInt(SRS_KEY, mSelectedEpsg);
        // Only the enum is stored; onRestoreInstanceState rebuilds the label from resources.
        if (mSelectedLayerType != null)
            outState.putSerializable(LAYER_TYPE_KEY, mSelectedLayerType.type);

        outState.putBoolean(ATTRIBUTE_EDIT_MODE_KEY, layerEditMode);
        outState.putBoolean(ATTRIBUTE_EDIT_MODE_KEY, attributeEditMode);

        // The custom entries are written first and the superclass saves the view hierarchy state
        // afterwards.
        super.onSaveInstanceState(outState);
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so these values overwrite what onCreate set up, including the list
        // fillFields loaded and the default EPSG.
        if (savedInstanceState.containsKey(ATTRIBUTE_LIST_KEY))
            mAttrListAdapter.setAttributes((List<AttributeData>) savedInstanceState.getSerializable(ATTRIBUTE_LIST_KEY));
        if (savedInstanceState.containsKey(CHANGED_ATTRIBUTE_IDS_KEY))
            mAttrListAdapter.setChangedIds(savedInstanceState.getIntegerArrayList(CHANGED_ATTRIBUTE_IDS_KEY));

        if (savedInstanceState.containsKey(LAYER_EDIT_MODE_KEY))
            layerEditMode = savedInstanceState.getBoolean(LAYER_EDIT_MODE_KEY);
        if (savedInstanceState.containsKey(ATTRIBUTE_EDIT_MODE_KEY))
            attributeEditMode = savedInstanceState.getBoolean(ATTRIBUTE_EDIT_MODE_KEY);

        if (savedInstanceState.containsKey(LAYER_TYPE_KEY)) {
            // Same enum-to-label mapping as in fillFields, so the restored selection looks the
            // same as a fresh pick.
            switch ((LayerVectorType) savedInstanceState.getSerializable(LAYER_TYPE_KEY)) {
                case LINE:
                    mSelectedLayerType = new LayerTypeData(LayerVectorType.LINE, getText(R.string.layer_editor_layer_type_line));
                    break;
                case POLYGON:
                    mSelectedLayerType = new LayerTypeData(LayerVectorType.POLYGON, getText(R.string.layer_editor_layer_type_polygon));
                    break;
                case POINT:
                    mSelectedLayerType = new LayerTypeData(LayerVectorType.POINT, getText(R.string.layer_editor_layer_type_point));
                    break;
            }
        }

        // Always applied; it brings back both the button text and mSelectedEpsg from the saved
        // int.
        onEPSGPicked(savedInstanceState.getInt(SRS_KEY));

        super.onRestoreInstanceState(savedInstanceState);
    }

    /** {@inheritDoc}*/
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Hands the running save task to the next instance, which picks it up in onCreate through
        // getLastNonConfigurationInstance.
        return asyncTask;
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        // One listener serves four views, told apart by id: the EPSG picker, add attribute, cancel
        // (finish without setting a result) and save.
        if (v.getId() == R.id.layer_editor_layer_epsg) {
            MapEPSGPickerDialog epsgPickerDialog = new MapEPSGPickerDialog();
            // When the vector_import_epsg_file resource is not empty, its name is passed to the
            // picker under "epsgFileName"; otherwise the picker gets no arguments.
            String altEpsgFile = getString(R.string.vector_import_epsg_file);
            if (!TextUtils.isEmpty(altEpsgFile)) {
                Bundle args = new Bundle(1);
                args.putString("epsgFileName", altEpsgFile);
                epsgPickerDialog.setArguments(args);
            }
            epsgPickerDialog.show(getFragmentManager(), MapEPSGPickerDialog.class.getSimpleName());
        } else if (v.getId() == R.id.layer_attribute_add_button) {
            // A null attribute with attributeEditMode false opens the dialog in add mode.
            showAttributeEditor(null, false, false);
        } else if (v.getId() == R.id.cancel) {
            finish();
        } else if (v.getId() == R.id.save) {
            if (validateInputs()) {
                if (!layerEditMode) {
                    // Creating a layer: the data table name is the normalized display name, e.g.
                    // "2nd Road" becomes "v" plus the normalized text. The attribute list passed
                    // on is the user rows followed by the general and geometry rows.
                    asyncTask =
                            new CreateTableTask(LayerEditorActivity.this);
                    ((CreateTableTask) asyncTask).execute(new LayerDef(
                            mLayerName.getText().toString(), normalizeString(mLayerName.getText().toString()),
                            mLayerGroup.getText().toString(), mSelectedEpsg,
                            addGeneralAttributes(mAttrListAdapter.getAttributes()), mSelectedLayerType.type));
                } else {
                    asyncTask =
                            new AlterTableTask(LayerEditorActivity.this);
                    ((AlterTableTask) asyncTask).execute(new AlterAttributes(layerId,
                            mAttrListAdapter.getNewAttributes()));
                }
            }
        }
    }

    // method displays dialog for adding and editing Attributes depending on arguments
    private void showAttributeEditor(AttributeData oldAttribute, boolean attributeEditMode, boolean dictOnly) {
        AttributeEditorDialog attrEditorDialog = new AttributeEditorDialog();
        if (oldAttribute != null) {
            Bundle args = new Bundle();
            args.putParcelable("attributeValuesKey", oldAttribute);
            args.putBoolean("dictOnlyModeKey", dictOnly);
            attrEditorDialog.setArguments(args);
        }
        this.attributeEditMode = attributeEditMode;
        attrEditorDialog.show(getFragmentManager(), AttributeEditorDialog.class.getSimpleName());
    }

    /**
     * Normalizes <code>value</code>: removes diacritical marks, normalizes whitespace and
     * capitalization, and prefixes the result with "v" when the value starts with a digit.
     */
    private static String normalizeString(String value) {
        String normalized = StringUtils.normalizeWhitespaceAndCapitalization(StringUtils.removeDiacriticalMarks(value));
        if (value.matches(STARTS_WITH_DIGIT_PATTERN)) {
            normalized = "v"+normalized;
        }
        return normalized;
    }

    /**
     * Works on a copy so the adapter's list is not changed. For each general attribute type it
     * appends a required row with that type's default length and no values, and then one geometry
     * row chosen by the layer type. A POLYGON layer with two user rows gives the two user rows,
     * the general rows and a MULTIPOLYGON row.
     */
    private ArrayList<AttributeData> addGeneralAttributes(List<AttributeData> attributesData) {
        ArrayList<AttributeData> attributes;
        if (attributesData == null)
            attributes = new ArrayList<AttributeData>();
        else
            attributes = new ArrayList<AttributeData>(attributesData);
        ArrayList<LayerVectorAttributeType> generalAttributes = LayerVectorAttributeType.getGeneralAttributes();
        for (LayerVectorAttributeType attr : generalAttributes) {
            attributes.add(new AttributeData(
                    attr.defaultName, new LayerVectorAttributeTypeData(attr, attr.defaultName),
                    LayerVectorAttributeValue.getAttributeDefaultLength(attr), null, true
                    ));
        }
        // The geometry row has length 0, which getView would show as a blank length cell.
        switch (mSelectedLayerType.type) {
            case LINE:
                attributes.add(new AttributeData(LayerVectorAttributeType.MULTILINESTRING.defaultName,
                        new LayerVectorAttributeTypeData(LayerVectorAttributeType.MULTILINESTRING, LayerVectorAttributeType.MULTILINESTRING.defaultName),
                        0, null, true));
                break;
            case POLYGON:
                attributes.add(new AttributeData(LayerVectorAttributeType.MULTIPOLYGON.defaultName,
                        new LayerVectorAttributeTypeData(LayerVectorAttributeType.MULTIPOLYGON, LayerVectorAttributeType.MULTIPOLYGON.defaultName),
                        0, null, true));
                break;
            case POINT:
                attributes.add(new AttributeData(LayerVectorAttributeType.POINT.defaultName,
                        new LayerVectorAttributeTypeData(LayerVectorAttributeType.POINT, LayerVectorAttributeType.POINT.defaultName),
                        0, null, true));
                break;
        }
        return attributes;
    }

    /** {@inheritDoc} */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // One listener serves both the attribute list and the type dropdown, told apart by parent
        // id. When editing a layer, a row opens its menu only if canBeEdited allows it; when
        // creating, every row does. An existing STRING row gets Edit only, a new row gets Edit and
        // Remove, and an existing INTEGER row gets no menu.
        if (parent.getId() == R.id.layer_attribute_table) {
            if ((layerEditMode && mAttrListAdapter.canBeEdited(position)) || !layerEditMode)
                showActionDialog(prepareActionItems(!mAttrListAdapter.isNewItem(position) && mAttrListAdapter.isStringAttribute(position)), position);
        } else {
            // Dropdown pick: remember the chosen type, with its label, for save and state saving.
            mSelectedLayerType = mLayerTypeAdapter.getLayerTypeData(position);
        }
    }

    /**
     * Returns a new array without the Remove entry when asked to, otherwise the shared static
     * array unchanged.
     */
    private ActionItem[] prepareActionItems(boolean withoutRemoveOption) {
        ActionItem[] items;
        if (withoutRemoveOption) {
            ArrayList<ActionItem> items1 = new ArrayList<ActionItem>();
            for (ActionItem item : actionItemsAttribute) {
                if (item.titleResource != R.string.remove)
                    items1.add(item);
            }
            items = items1.toArray(new ActionItem[items1.size()]);
        } else
            items = actionItemsAttribute;
        return items;
    }

    // input validation
    private boolean validateInputs() {
        boolean hasError = false;
        if (mLayerName.getText().toString().isEmpty()) {
            mLayerName.setError(getString(R.string.empty_value_error));
            hasError = true;
        } else {
            mLayerName.setError(null);
        }
        if (mLayerType.getText().toString().isEmpty()) {
            mLayerType.setError(getString(R.string.empty_value_error));
            hasError = true;
        } else {
            mLayerType.setError(null);
        }
        if (!mLayerEpsg.getText().toString().startsWith(EPSG_PREFIX)) {
            mLayerEpsg.setError("");
            hasError = true;
        }
        return !hasError;
    }

    // obtaining existing layer Groups
    public void requestLayerGroups() {
        AsyncTask<Void, Void, List<String[]>> asyncTask =
                new AsyncTask<Void, Void, List<String[]>>() {
                    @Override
                    protected List<String[]> doInBackground(Void... voids) {
                        List<String[]> mapGroups = null;
                        try {
                            mapGroups =
                                    layerVectorDao.queryBuilder().selectColumns("measure_group")
                                            .orderBy("measure_group", true)
                                            .groupBy("measure_group").where()
                                            .isNotNull("measure_group")
                                            .and().ne("measure_group", "")
                                            .queryRaw().getResults();
                        } catch (SQLException e) {
                            // A query failure is rethrown unchecked on the background thread, so
                            // onPostExecute is not reached.
                            throw new RuntimeException("Database query error", e);
                        }
                        return mapGroups;
                    }

                    @Override
                    protected void onPostExecute(List<String[]> items) {
                        // Runs on the UI thread and replaces the suggestions with the query
                        // result; a null result leaves the list empty.
                        mLayerGroupAdapter.clear();
                        if (items != null) {
                            for (int i = 0; i < items.size(); i++) {
                                mLayerGroupAdapter.add(items.get(i)[0]);
                            }
                        }
                    }
                };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //Show dialog with edit/remove options
    private void showActionDialog(final ActionItem[] actionItems, final int position) {
        // build the dialog
        android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
        // Shows the given actions as a titleless list that closes on an outside touch. The final
        // position is the row index at the time the menu opened.
        ActionItemAdapter adapter = new ActionItemAdapter(this, Arrays.asList(actionItems), R.dimen.map_button_size_forced_small, null);

        dialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Actions are matched by titleResource rather than by index, because the list may
                // lack the Remove entry. Edit opens the editor in modify mode, limited to the
                // dictionary when an existing layer's STRING or DICTIONARY row is edited.
                if (actionItems[item].titleResource == R.string.edit)
                    showAttributeEditor(
                            mAttrListAdapter.getAttributeData(position),
                            true,
                            mAttrListAdapter.isStringAttribute(position) && layerEditMode
                    );
                else if (actionItems[item].titleResource == R.string.remove)
                    new AlertDialog.Builder(LayerEditorActivity.this)
                            .setIcon(R.drawable.ic_action_warning).setTitle(R.string.common_warning)
                            .setMessage(R.string.layer_editor_attribute_remove_message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletion happens only after the confirmation dialog's Yes,
                                    // and deleteItem also moves the changed indices above it down
                                    // by one.
                                    mAttrListAdapter.deleteItem(position);
                                }
                            })
                            .setNegativeButton(R.string.no, null).show();
            }
        });

        android.app.AlertDialog alert = dialog.create();
        alert.setCanceledOnTouchOutside(true);
        // The no-title feature is requested before show, as window features must be set before the
        // content is shown.
        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alert.show();
    }

    /** {@inheritDoc} */
    @Override
    public void onEPSGPicked(int epsg) {
        // Called by the picker dialog and by the code itself; the button text and the stored code
        // always change together.
        mLayerEpsg.setText(EPSG_PREFIX + String.valueOf(epsg));
        mSelectedEpsg = epsg;
    }

    /** {@inheritDoc} */
    @Override
    public void onAttributeChange(AttributeData newAttribute, AttributeData oldAttribute, boolean justDictionary) {
        // A rejected change shows a notice and reopens the dialog. A rejected edit reopens with the
        // original attribute, so it stays the one being changed; a rejected addition reopens with
        // the rejected input, so the user can correct it instead of retyping.
        if (attributeEditMode) {
            // Both adapter calls return false when the name clashes with another row after
            // normalizeString; modAttribute in edit mode also refuses anything other than a
            // dictionary-only change.
            if (!mAttrListAdapter.modAttribute(oldAttribute, newAttribute, justDictionary)) {
                Toast.makeText(LayerEditorActivity.this, R.string.layer_editor_attribute_duplicate_message, Toast.LENGTH_LONG).show();
                showAttributeEditor(oldAttribute, attributeEditMode, false);
            }
        } else {
            if (!mAttrListAdapter.addAttribute(newAttribute)) {
                Toast.makeText(LayerEditorActivity.this, R.string.layer_editor_attribute_duplicate_message, Toast.LENGTH_LONG).show();
                showAttributeEditor(newAttribute, attributeEditMode, false);
            }
        }
    }

    /**
     * Data container for {@link List} of {@link LayerVectorAttribute}s and Layer attributes.
     */
    private class LayerDef {
        public final String layerName;
        public final String dataTableName;
        public final String groupName;
        /**
         * Boxed from the int field at construction and written to the LayerVector CRS and the
         * geometry table.
         */
        public final Integer mSelectedEpsg;
        public final List<AttributeData> attributesData;
        public final LayerVectorType layerType;

        public LayerDef(String layerName, String dataTableName, String groupName,
                        Integer selectedEpsg, List<AttributeData> attributes, LayerVectorType layerType) {
            this.layerName = layerName;
            this.dataTableName = dataTableName;
            this.groupName = groupName;
            mSelectedEpsg = selectedEpsg;
            this.attributesData = attributes;
            this.layerType = layerType;
        }
    }

    // data container class for layer type
    private class LayerTypeData {
        public LayerVectorType type;
        public CharSequence name;

        public LayerTypeData(LayerVectorType type, CharSequence name) {
            super();
            this.type = type;
            this.name = name;
        }

        // here custom ArrayAdapter defines which value should be put in Textfield after picking element from list
        @Override
        public String toString() {
            return this.name.toString();
        }
    }

    // result of the create and alter table tasks
    private enum CreateTableResult {
        SUCCESS, TABLE_ALREADY_EXISTS, FAILED, NO_CHANGES;
    }

    // Adapter, which shows the list of layer attributes
    private class AttributeAdapter extends BaseAdapter {
        private List<AttributeData> mAttributes = new ArrayList<AttributeData>();
        private ArrayList<Integer> changedAttributes = new ArrayList<Integer>();
        private LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        private final boolean editMode;

        public AttributeAdapter(boolean editMode) {
            this.editMode = editMode;
        }

        public List<AttributeData> getAttributes() {
            return mAttributes;
        }

        /**
         * Maps the stored indices to rows in the order they were recorded: indices [3, 1] give row
         * 3 and then row 1.
         */
        private List<AttributeData> getNewAttributes() {
            List<AttributeData> NewAttributes = new ArrayList<AttributeData>();
            for (Integer i : changedAttributes) {
                NewAttributes.add(mAttributes.get(i));
            }
            return NewAttributes;
        }

        public ArrayList<Integer> getChangedIds() {
            return changedAttributes;
        }

        /**
         * Removes the row and repairs the index list. With indices [0, 2, 4], deleting row 2 drops
         * the 2 and turns 4 into 3, giving [0, 3]. The loop runs backwards so a removal does not
         * skip the next entry, and i is an int, so remove(i) removes by position.
         */
        public void deleteItem(int position) {
            mAttributes.remove(position);
            for (int i = changedAttributes.size() - 1; i >= 0; i--) {
                int changed = changedAttributes.get(i);
                if (changed == position)
                    changedAttributes.remove(i);
                else if (changed > position)
                    changedAttributes.set(i, changed - 1);
            }
            notifyDataSetChanged();
        }

        /**
         * Keeps the given list itself, so later adds and removes change the caller's list; the
         * changed indices are left as they are.
         */
        public void setAttributes(List<AttributeData> attrs) {
            mAttributes = attrs;
            notifyDataSetChanged();
        }

        /**
         * Appends to the current indices rather than replacing them.
         */
        public void setChangedIds(List<Integer> ids) {
            changedAttributes.addAll(ids);
            notifyDataSetChanged();
        }

        /**
         * Names are compared after normalizeString, the same form used for column names, so a name
         * that would give an existing row's column is rejected and false is returned. An accepted
         * row's new index is recorded as changed.
         */
        public boolean addAttribute(AttributeData attr) {
            String name = normalizeString(attr.name.toString());
            // check if name is duplicated
            for (int i = 0; i < mAttributes.size(); i++) {
                if (normalizeString(mAttributes.get(i).name.toString()).equals(name))
                    return false;
            }
            mAttributes.add(attr);
            changedAttributes.add(mAttributes.size() - 1);

            notifyDataSetChanged();
            return true;
        }

        /**
         * Finds the last rows whose normalized names match the old and the new name. In edit mode
         * it accepts only a dictionary-only change that keeps the same name, and it replaces the
         * row in place and marks it changed. When creating, rows [A, B] renaming A to C give
         * oldIndex 0 and newIndex -1 and are accepted; renaming A to B gives 0 and 1 and is
         * rejected.
         */
        public boolean modAttribute(AttributeData oldAttr, AttributeData newAttr, boolean justDictionary) {
            String oldName = normalizeString(oldAttr.name.toString());
            String newName = normalizeString(newAttr.name.toString());
            int oldIndex = -1;
            int newIndex = -1;
            for (int i = 0; i < mAttributes.size(); i++) {
                if (normalizeString(mAttributes.get(i).name.toString()).equals(oldName))
                    oldIndex = i;
                if (normalizeString(mAttributes.get(i).name.toString()).equals(newName))
                    newIndex = i;
            }
            if (editMode) {
                if (oldIndex != newIndex || !justDictionary)
                    return false;
                else {
                    mAttributes.remove(oldIndex);
                    mAttributes.add(oldIndex, newAttr);
                    changedAttributes.add(oldIndex);
                }
            } else {
                if (oldIndex != newIndex && (oldIndex == -1 || newIndex != -1)) {
                    return false;
                } else {
                    mAttributes.remove(oldIndex);
                    mAttributes.add(oldIndex, newAttr);
                    changedAttributes.add(oldIndex);
                }
            }
            notifyDataSetChanged();
            return true;
        }

        public int getCount() {
            return mAttributes.size();
        }

        public AttributeData getAttributeData(int position) {
            return (AttributeData) getItem(position);
        }

        public Object getItem(int position) {
            return mAttributes.get(position);
        }

        /**
         * Linear scan with Integer unboxing; true when the row was added or modified in this
         * session.
         */
        public boolean isNewItem(int position) {
            for (Integer i : changedAttributes) {
                if (position == i)
                    return true;
            }
            return false;
        }

        /**
         * Rows added or changed this session, and STRING or DICTIONARY rows, can be opened when
         * editing an existing layer.
         */
        public boolean canBeEdited(int position) {
            return changedAttributes.contains(position) || isStringAttribute(position);
        }

        public boolean isStringAttribute(int position) {
            return LayerVectorAttributeType.STRING.equals(getAttributeData(position).type.layerVectorAttributeType)
                || LayerVectorAttributeType.DICTIONARY.equals(getAttributeData(position).type.layerVectorAttributeType);
        }

        /**
         * The id is the position, so ids shift when a row above is deleted.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through the view holder in the tag. Dictionary values are joined with
         * ", ", so ["a", "b", "c"] shows "a, b, c". A length of 0 leaves the cell blank, and when
         * editing an existing layer rows that cannot be changed are drawn disabled.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            AttributeViewHolder holder;
            if (convertView == null) {
                // here we assign controls for view in AttributeViewHolder
                holder = new AttributeViewHolder();
                convertView = mInflater.inflate(R.layout.activity_layer_editor_attributes_row, null);
                holder.name = (TextView) convertView.findViewById(R.id.layer_editor_attribute_name);
                holder.type = (TextView) convertView.findViewById(R.id.layer_editor_attribute_type);
                holder.length = (TextView) convertView.findViewById(R.id.layer_editor_attribute_length);
                holder.required = (TextView) convertView.findViewById(R.id.layer_editor_attribute_required);
                holder.values = (MarqueeTextView) convertView.findViewById(R.id.layer_editor_attribute_values);

                convertView.setTag(holder);
            } else {
                // here we get the holder back and simply change the view
                holder = (AttributeViewHolder) convertView.getTag();
            }
            // then proper informations are added to our control (Textviews)
            AttributeData item = getAttributeData(position);
            String values = "";
            if (item.values != null) {
                for (int i = 0, length = item.values.size(); i < length; i++) {
                    values += item.values.get(i);
                    if (i < length - 1)
                        values += ", ";
                }
            }

            holder.name.setText(item.name);
            holder.type.setText(item.type.name);
            holder.length.setText((item.length == 0)?null:String.valueOf(item.length));
            holder.required.setText(item.required?getString(R.string.yes): getString(R.string.no));
            holder.values.setText(values);

            // The || is evaluated before ?:, so each line reads (!editMode ||
            // canBeEdited(position)) ? true : false.
            holder.name.setEnabled(!editMode || canBeEdited(position)?true:false);
            holder.type.setEnabled(!editMode || canBeEdited(position)?true:false);
            holder.length.setEnabled(!editMode || canBeEdited(position)?true:false);
            holder.required.setEnabled(!editMode || canBeEdited(position)?true:false);
            holder.values.setEnabled(!editMode || canBeEdited(position)?true:false);

            return convertView;
        }

    }

    // Data Holder for issuing async Task
    private class AlterAttributes {
        public final int layerId;
        public final List<AttributeData> newAttributes;

        public AlterAttributes(int layerId, List<AttributeData> newAttributes) {
            this.layerId = layerId;
            this.newAttributes = newAttributes;
        }
    }

    // view holder class for attribute rows
    private static class AttributeViewHolder {
        public TextView name = null;
        public TextView type = null;
        public TextView length = null;
        public TextView required = null;
        public MarqueeTextView values = null;
    }

    // ListAdapter, which after picking a "type" shows list with options
    private class LayerTypeAdapter extends BaseAdapter implements Filterable {
        private List<LayerTypeData> mLayerTypes = null;
        private LayoutInflater mInflater;

        public LayerTypeAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void setLayerTypes(List<LayerTypeData> layerTypes) {
            this.mLayerTypes = layerTypes;
            notifyDataSetChanged();
        }

        public int getCount() {
            // Reports 0 until setLayerTypes has supplied the list.
            return mLayerTypes == null ? 0 : mLayerTypes.size();
        }

        public LayerTypeData getLayerTypeData(int position) {
            return mLayerTypes.get(position);
        }

        public Object getItem(int position) {
            return mLayerTypes.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayerTypeViewHolder holder;

            if (convertView == null) {
                holder = new LayerTypeViewHolder();

                // The inflated layout's root is used directly as the title TextView, so that
                // layout's root must be a TextView.
                convertView = mInflater.inflate(R.layout.autocomplete_dropdown_item, null);
                holder.title = (TextView) convertView;

                convertView.setTag(holder);
            } else {
                holder = (LayerTypeViewHolder) convertView.getTag();
            }

            LayerTypeData item = getLayerTypeData(position);
            holder.title.setText(item.name);

            return convertView;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    return null;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    LayerTypeAdapter.this.notifyDataSetChanged();
                }

            };
        }
    }

    // view holder class for ListAdapter
    public static class LayerTypeViewHolder {
        public TextView title = null;
    }

    // Add layer with chosen arguments to the database and to current project
    private static class CreateTableTask extends AsyncTask<LayerDef, Void, CreateTableResult> implements AsyncTaskConfigChange {
        private OrmLiteBaseActivity<MetaDatabaseHelper> activity;

        public CreateTableTask(OrmLiteBaseActivity<MetaDatabaseHelper> activity) {
            this.activity = activity;
        }

        @Override
        public void setActivity(OrmLiteBaseActivity<MetaDatabaseHelper> activity) {
            this.activity = activity;
        }

        @Override
        protected CreateTableResult doInBackground(final LayerDef... params) {
            final LayerDef layerDef = params[0];
            CreateTableResult result;
            // The orientation stays locked for the whole task and is unlocked in onPostExecute.
            ScreenOrientationHelper.lockScreenOrientation(activity);
            try {
                final Dao<LayerVector, Integer> layerVectorDao = activity.getHelper().getDaoFor(
                        LayerVector.class);
                final Dao<LayerVectorAttribute, Integer> layerVectorAttrDao = activity.getHelper()
                        .getDaoFor(LayerVectorAttribute.class);
                final Dao<MapLayer, Integer> mapLayerDao = activity.getHelper().getDaoFor(
                        MapLayer.class);
                // The clash check uses the normalized table name, so two display names that
                // normalize alike give TABLE_ALREADY_EXISTS, and the activity stays open with a
                // toast.
                if (layerVectorDao.queryBuilder().where().eq("data_table_name", layerDef.dataTableName).queryForFirst() != null) {
                    result = CreateTableResult.TABLE_ALREADY_EXISTS;
                } else {
                    // Every insert for the new layer runs inside one callBatchTasks call. A
                    // SQLException inside is rethrown unchecked and leaves the callable, and the
                    // outer catch turns it into FAILED.
                    mapLayerDao.callBatchTasks(new Callable<Boolean>() {

                        @Override
                        public Boolean call() throws Exception {
                            try {
                                // The LayerVector row is inserted first, since the Layer, the
                                // attributes and their dictionary entries all refer to it.
                                LayerVector layerVector = new LayerVector();
                                layerVector.setDataTableName(layerDef.dataTableName);
                                layerVector.setEditable(true);
                                layerVector.setMeasureGroup(layerDef.groupName);
                                layerVector.setCrs(layerDef.mSelectedEpsg);
                                switch (layerDef.layerType) {
                                    case LINE:
                                        layerVector.setType(LayerVectorType.LINE.toString());
                                        break;
                                    case POLYGON:
                                        layerVector.setType(LayerVectorType.POLYGON.toString());
                                        break;
                                    case POINT:
                                        layerVector.setType(LayerVectorType.POINT.toString());
                                        break;
                                }
                                layerVectorDao.create(layerVector);
                                // Builds the Layer for this vector under the display name; the
                                // MapLayer below links to it.
                                Layer layer = layerVector.createCorespondingLayer(activity.getHelper(), layerDef.layerName);

                                // Add attributes to LayerVectorAttribute entity and add proper field in
                                // geometry table
                                if (layerDef.attributesData != null && layerDef.attributesData.size() > 0) {
                                    LayerVectorAttribute attr ;
                                    String attrName;
                                    String columnName;
                                    // The order keys follow list order from 1, so three attributes
                                    // get 1, 2 and 3, with the general and geometry rows last
                                    // because addGeneralAttributes appended them.
                                    for (int i = 1, ordKey = i; i <= layerDef.attributesData.size(); i++) {
                                        AttributeData attributeData = layerDef.attributesData.get(i-1);
                                        attrName = attributeData.name.toString();
                                        // Attributes whose type has the defaultName "Geometry"
                                        // keep their name as the column name; all others get the
                                        // normalized form.
                                        if (attributeData.type.layerVectorAttributeType.defaultName.equals("Geometry"))
                                            columnName = attrName;
                                        else
                                            columnName = normalizeString(attrName);
                                        attr = new LayerVectorAttribute();
                                        attr.setLayerVector(layerVector);
                                        attr.setName(attrName);
                                        // Integer, double, date, time and multimedia types always
                                        // get the type's default length, while other types keep
                                        // the length the user entered.
                                        if (attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.INTEGER)
                                                || attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.DOUBLE)
                                                || attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.DATE)
                                                || attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.TIME)
                                                || attributeData.type.layerVectorAttributeType.isMultimedia
                                                ) {
                                            attr.setLength(LayerVectorAttributeValue.getAttributeDefaultLength(attributeData.type.layerVectorAttributeType));
                                        } else
                                            attr.setLength(attributeData.length);
                                        attr.setColumnName(columnName);
                                        attr.setType(attributeData.type.layerVectorAttributeType.toString());
                                        attr.setOrderKey(ordKey++);
                                        attr.setRequired(attributeData.required);
                                        attr.setVisible(attributeData.type.layerVectorAttributeType.visible);
                                        // The attribute row is created before the collection is
                                        // assigned, so that it has an id for the entries. Adding
                                        // an entry to the collection assigned by ORMLite's
                                        // assignEmptyForeignCollection inserts it, and values
                                        // ["A", "B"] get order keys 1 and 2.
                                        if (attributeData.type.layerVectorAttributeType == LayerVectorAttributeType.STRING || attributeData.type.layerVectorAttributeType == LayerVectorAttributeType.DICTIONARY) {
                                            attr.setLength(attributeData.length);
                                            layerVectorAttrDao.create(attr);
                                            if (attributeData.values != null && attributeData.values.size() > 0) {
                                                layerVectorAttrDao.assignEmptyForeignCollection(attr, "dictionary");
                                                ForeignCollection<LayerVectorAttributeDict> dict = attr.getDictionary();
                                                LayerVectorAttributeDict entry;
                                                for (int j = 1; j <=  attributeData.values.size(); j++) {
                                                    entry = new LayerVectorAttributeDict();
                                                    entry.setLayerVectorAttribute(attr);
                                                    entry.setValue(attributeData.values.get(j - 1));
                                                    entry.setOrderKey(j);
                                                    dict.add(entry);
                                                }
                                            }
                                        } else {
                                            layerVectorAttrDao.create(attr);
                                        }
                                    }
                                }
                                // Each new layer gets a simple style built for its geometry type.
                                Style style = SldHelper.createSimpleStyleForLayer(
                                        layerDef.layerType, activity.getHelper());
                                MapLayer mapLayer = new MapLayer();
                                mapLayer.setLayer(layer);
                                mapLayer.setName(layerDef.layerName);
                                mapLayer.setStyle(style);
                                mapLayer.setOpacity(100);
                                mapLayer.setVisible(true);
                                // Runs right before the new map layer is inserted with order key
                                // 1.
                                QueryHelper.prepareFirstOrderKeyForMeasurements(activity.getHelper());
                                mapLayer.setOrderKey(1);
                                mapLayerDao.create(mapLayer);
                                // The geometry table is created last, with the full attribute list
                                // including the general and geometry rows.
                                AMLDatabase dataDb = AMLDatabase.getInstance();
                                dataDb.createGeometryTable(
                                        layerDef.dataTableName, layerDef.mSelectedEpsg, layerDef.attributesData);
                            } catch (SQLException e) {
                                throw new RuntimeException("Database query error", e);
                            }
                            return true;
                        }
                    });
                    // Reached only when callBatchTasks returns without throwing.
                    result = CreateTableResult.SUCCESS;
                }
            } catch (Exception e) {
                // Catches every exception, including SQLException from the DAO lookups and the
                // unchecked rethrow from inside the batch, and reports FAILED.
                Log.e(TAG, "Callable call error", e);
                result = CreateTableResult.FAILED;
            }
            return result;
        }

        @Override
        protected void onPostExecute(CreateTableResult result) {
            // Uses the activity attached at that moment. commitAllowingStateLoss lets the removal
            // go through even if the activity's state has already been saved.
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            DialogFragment fragment = (DialogFragment) fragmentManager
                    .findFragmentByTag(ProgressInfoDialogFragment.TAG);
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.commitAllowingStateLoss();
            ScreenOrientationHelper.unlockScreenOrientation(activity);

            // On success the caller gets RESULT_OK and the editor closes; a name clash or failure
            // only shows a toast, so the user can change the input and save again.
            if (CreateTableResult.SUCCESS.equals(result)) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else if (CreateTableResult.TABLE_ALREADY_EXISTS.equals(result)) {
                Toast.makeText(
                        activity,
                        R.string.layer_editor_create_layer_name_duplicate,
                        Toast.LENGTH_LONG).show();
            } else if (CreateTableResult.FAILED.equals(result)) {
                Toast.makeText(
                        activity,
                        R.string.layer_editor_create_layer_failed,
                        Toast.LENGTH_LONG).show();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Removes any progress fragment already under the shared tag before adding the new
            // one, so only one shows; it cannot be cancelled by the user.
            ProgressInfoDialogFragment progress = new ProgressInfoDialogFragment();
            progress.setCancelable(false);
            progress.setProgressInfo(activity
                    .getString(R.string.layer_editor_create_layer_in_progress));
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);
            if (fragment != null) {
                transaction.remove(fragment);
            }
            transaction.add(progress, ProgressInfoDialogFragment.TAG);
            transaction.commitAllowingStateLoss();
            super.onPreExecute();
        }
    }

    // Alter list of fields in geometry table and layer_vector_attr table
    private static class AlterTableTask extends AsyncTask<AlterAttributes, Void, CreateTableResult> implements AsyncTaskConfigChange {
        private OrmLiteBaseActivity<MetaDatabaseHelper> activity;

        public AlterTableTask(OrmLiteBaseActivity<MetaDatabaseHelper> activity) {
            this.activity = activity;
        }

        @Override
        public void setActivity(OrmLiteBaseActivity<MetaDatabaseHelper> activity) {
            this.activity = activity;
        }

        @Override
        protected CreateTableResult doInBackground(AlterAttributes... params) {
            AlterAttributes alterValues = params[0];
            ScreenOrientationHelper.lockScreenOrientation(activity);
            CreateTableResult result;
            // An empty change list skips the database, and onPostExecute still finishes with
            // RESULT_OK after a short notice.
            if (alterValues.newAttributes == null || alterValues.newAttributes.size() == 0)
                result = CreateTableResult.NO_CHANGES;
            else {
                try {
                    Dao<LayerVectorAttribute, Integer> layerVectorAttrDao = activity.getHelper().getDaoFor(
                            LayerVectorAttribute.class);
                    Dao<MapLayer, Integer> mapLayerDao = activity.getHelper().getDaoFor(
                            MapLayer.class);
                    LayerVectorAttribute oldAttribute;
                    MapLayer mapLayer = mapLayerDao.queryForId(alterValues.layerId);
                    Layer layer = mapLayer.getLayer();
                    QueryHelper.getLayerData(activity.getHelper(), layer);
                    LayerVector layerVector = (LayerVector) layer.getData();
                    LayerVectorAttribute attr;
                    int orderKey;
                    // Highest order_key among this layer's attributes, read from the first row in
                    // descending order; a highest key of 7 gives two new attributes 8 and 9.
                    int lastId = layerVectorAttrDao.queryBuilder().orderBy("order_key", false).where().eq("layer_vector_id", layerVector.getId()).queryForFirst().getOrderKey();
                    for (AttributeData attributeData : alterValues.newAttributes) {
                        orderKey = -1;
                        // The existing attribute is found by its normalized column name, the same
                        // form createTable used for columns.
                        oldAttribute = layerVectorAttrDao.queryBuilder().where().eq("layer_vector_id", layerVector).and().eq("column_name", normalizeString(attributeData.name.toString())).queryForFirst();
                        // The dictionary entries are deleted before their attribute, and the old
                        // order key is kept so the row stays in place.
                        if (oldAttribute != null) {
                            orderKey = oldAttribute.getOrderKey();
                            Dao<LayerVectorAttributeDict, Integer> layerVectorAttrDictDao = activity.getHelper().getDaoFor(
                                    LayerVectorAttributeDict.class);
                            List<LayerVectorAttributeDict> dictItems =
                                    layerVectorAttrDictDao.queryBuilder().where().eq("layer_vector_attribute_id", oldAttribute.getId()).query();
                            if (dictItems != null)
                                layerVectorAttrDictDao.delete(dictItems);
                            layerVectorAttrDao.delete(oldAttribute);
                        }
                        attr = new LayerVectorAttribute();
                        attr.setLayerVector(layerVector);
                        attr.setName(attributeData.name.toString());
                        attr.setColumnName(normalizeString(attributeData.name.toString()));
                        attr.setType(attributeData.type.layerVectorAttributeType.toString());
                        attr.setRequired(attributeData.required);
                        // -1 means no stored attribute had this column, so the next free key is
                        // taken.
                        if (orderKey == -1)
                            orderKey = ++lastId;
                        attr.setOrderKey(orderKey);
                        attr.setVisible(true);
                        // following statement is executed only when new name is added. But if name exist and old is edited, alter table wont be executed
                        if (!AMLDatabase.getInstance().column_exists_in_table(layerVector.getDataTableName(), attr.getColumnName()))
                            AMLDatabase.getInstance().add_column_to_table(layerVector.getDataTableName(), attr.getColumnName(), LayerVectorAttributeValue.getAttributeDbType(attributeData.type.layerVectorAttributeType));
                        // The same length rule as in creation: fixed-size and multimedia types use
                        // the default length.
                        if (attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.INTEGER)
                                || attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.DOUBLE)
                                || attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.DATE)
                                || attributeData.type.layerVectorAttributeType.equals(LayerVectorAttributeType.TIME)
                                || attributeData.type.layerVectorAttributeType.isMultimedia) {
                            attr.setLength(LayerVectorAttributeValue.getAttributeDefaultLength(attributeData.type.layerVectorAttributeType));
                        } else
                            attr.setLength(attributeData.length);
                        // Same dictionary handling as in creation: the attribute is created first,
                        // then its entries are added with 1-based order keys.
                        if (attributeData.type.layerVectorAttributeType == LayerVectorAttributeType.STRING || attributeData.type.layerVectorAttributeType == LayerVectorAttributeType.DICTIONARY) {
                            layerVectorAttrDao.create(attr);
                            if (attributeData.values != null && attributeData.values.size() > 0) {
                                layerVectorAttrDao.assignEmptyForeignCollection(attr, "dictionary");
                                ForeignCollection<LayerVectorAttributeDict> dict = attr.getDictionary();
                                LayerVectorAttributeDict entry;
                                for (int j = 1; j <=  attributeData.values.size(); j++) {
                                    entry = new LayerVectorAttributeDict();
                                    entry.setLayerVectorAttribute(attr);
                                    entry.setValue(attributeData.values.get(j - 1));
                                    entry.setOrderKey(j);
                                    dict.add(entry);
                                }
                            }
                        } else {
                            layerVectorAttrDao.create(attr);
                        }
                    }
                    result = CreateTableResult.SUCCESS;
                } catch (SQLException e) {
                    e.printStackTrace();
                    result = CreateTableResult.FAILED;
                } catch (jsqlite.Exception e) {
                    e.printStackTrace();
                    result = CreateTableResult.FAILED;
                }
            }

            return result;
        }

        /**
         * A failure shows a blocking alert and leaves the editor open; success and no-change both
         * finish with RESULT_OK.
         */
        @Override
        protected void onPostExecute(CreateTableResult result) {
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);
            if (fragment != null)
                transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
            ScreenOrientationHelper.unlockScreenOrientation(activity);

            if (CreateTableResult.SUCCESS.equals(result)) {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            } else if (CreateTableResult.FAILED.equals(result)) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.common_warning)
                        .setIcon(R.drawable.ic_action_warning)
                        .setMessage(activity.getString(R.string.layer_editor_create_layer_failed))
                        .setNeutralButton(android.R.string.ok, null)
                        .show();
            } else if (CreateTableResult.NO_CHANGES.equals(result)) {
                Toast.makeText(activity, R.string.layer_editor_alter_layer_no_changes, Toast.LENGTH_SHORT).show();
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Same progress setup as creation, with the update message; the fragment is removed
            // again in onPostExecute.
            ProgressInfoDialogFragment progress = new ProgressInfoDialogFragment();
            progress.setCancelable(false);
            progress.setProgressInfo(activity.getString(R.string.layer_editor_update_layer_in_progress));
            FragmentManager fragmentManager = activity.getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment fragment = fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);
            if (fragment != null)
                transaction.remove(fragment);
            transaction.add(progress, ProgressInfoDialogFragment.TAG);
            transaction.commitAllowingStateLoss();
            super.onPreExecute();
        }
    }
}

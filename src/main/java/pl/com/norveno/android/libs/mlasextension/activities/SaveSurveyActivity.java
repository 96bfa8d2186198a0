package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.AddMultimediaDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyMultimediaRemover;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolHelper;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

/**
 * Attribute form of a survey. Started by the survey tool (editable, saves the geometry with the
 * attributes) or by the attribute table (read-only). The result key "saveSurveyResultKey" is 0
 * after a save and 2 when the form is left with the edited values handed back.
 */
public class SaveSurveyActivity extends Activity implements TextWatcher, SurveyAttributesListener,
		MultimediaCopyTask.MultimediaCopyListener, AddMultimediaDialog.AddMultimediaDialogListener {

	public static final String SAVE_SURVEY_RESULT_KEY = "saveSurveyResultKey";
	public static final String ATTRIBUTES_MODIFIED_KEY = "saveSurveyAttributesModifiedKey";
	public static final String READ_ONLY_MODE_KEY = "saveSurveyReadOnlyMode";
	public static final int RESULT_SAVED = 0;
	public static final int RESULT_ATTRIBUTES = 2;
	private static final String MULTIMEDIA_REQUEST = "multimediaRequest";

	/**
	 * Kind of a multimedia attribute.
	 */
	public enum MultimediaType {
		PHOTO, MOVIE, RECORD;

		/**
		 * @return the multimedia kind of an attribute type, null for other types
		 */
		public static MultimediaType findType(LayerVectorAttributeType type) {
			if (LayerVectorAttributeType.PHOTO.equals(type)) {
				return PHOTO;
			} else if (LayerVectorAttributeType.MOVIE.equals(type)) {
				return MOVIE;
			} else if (LayerVectorAttributeType.RECORD.equals(type)) {
				return RECORD;
			}
			return null;
		}
	}

	private ArrayList<LayerAttributeValue> layerAttributes;
	private final HashMap<String, View> attributeViews = new HashMap<String, View>();
	private LinearLayout attributesContainer;
	private boolean readOnlyMode;
	private boolean attributesModified;
	private boolean buildingViews;
	private String tableName;
	private String uuid;
	private OperationMode operationMode;
	private MultimediaObjectRequest multimediaRequest;
	private MultimediaCopyTask multimediaCopyTask;
	private final SurveyMultimediaRemover multimediaRemover = new SurveyMultimediaRemover();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_survey);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
		readOnlyMode = state.getBoolean(READ_ONLY_MODE_KEY, false);
		attributesModified = state.getBoolean(ATTRIBUTES_MODIFIED_KEY, false);
		tableName = state.getString(SurveyTool.SURVEY_TABLE_NAME_KEY);
		uuid = state.getString(SurveyTool.SURVEY_OBJECT_UUID_KEY);
		operationMode = (OperationMode) state.getSerializable(SurveyTool.SURVEY_OPERATION_MODE_KEY);
		layerAttributes = state.getParcelableArrayList(SurveyTool.SURVEY_LAYER_ATTRIBUTES_KEY);
		if (layerAttributes == null) {
			layerAttributes = new ArrayList<LayerAttributeValue>();
		}
		multimediaRequest = state.getParcelable(MULTIMEDIA_REQUEST);
		multimediaRemover.onRestoreState(state);
		setTitle(tableName);

		attributesContainer = (LinearLayout) findViewById(R.id.save_survey_attributes_container);
		Button saveButton = (Button) findViewById(R.id.save_survey_save_button);
		saveButton.setVisibility(readOnlyMode ? View.GONE : View.VISIBLE);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSurvey();
			}
		});
		Object task = getLastNonConfigurationInstance();
		if (task != null) {
			multimediaCopyTask = (MultimediaCopyTask) task;
			multimediaCopyTask.setActivity(this);
		}
		buildViews();
	}

	private void buildViews() {
		buildingViews = true;
		attributesContainer.removeAllViews();
		attributeViews.clear();
		for (LayerAttributeValue attribute : layerAttributes) {
			if (attribute.getAttrType().visible && attribute.isVisible()) {
				View view = SurveyAttributesViewHelper.inflateAttribute(this, attribute, readOnlyMode);
				attributeViews.put(attribute.getAttrName(), view);
				attributesContainer.addView(view);
			}
		}
		buildingViews = false;
	}

	/**
	 * Keeps what was typed and draws the form again (e.g. the multimedia counters).
	 */
	private void refreshViews() {
		if (!readOnlyMode) {
			SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
		}
		buildViews();
	}

	private void saveSurvey() {
		SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
		if (!SurveyAttributesViewHelper.validateFields(attributeViews, layerAttributes)) {
			Toast.makeText(this, R.string.save_survey_required_missing, Toast.LENGTH_LONG).show();
			return;
		}
		Bundle extras = getIntent().getExtras();
		@SuppressWarnings("unchecked")
		List<Coordinate> coordinates = (List<Coordinate>) extras.getSerializable(SurveyTool.SURVEY_COORDINATES_KEY);
		int coordinatesSrid = extras.getInt(SurveyTool.SURVEY_COORDINATES_SRID_KEY);
		int targetSrid = extras.getInt(SurveyTool.SURVEY_OBJECT_TARGET_SRID_KEY, coordinatesSrid);
		boolean editMode = extras.getBoolean(SurveyTool.SURVEY_EDIT_MODE_KEY, false);
		boolean saveOk = SurveyToolHelper.saveSurvey(operationMode, tableName, uuid, layerAttributes, coordinates,
				targetSrid, coordinatesSrid, editMode);
		if (!saveOk) {
			Toast.makeText(this, R.string.cannot_save, Toast.LENGTH_SHORT).show();
		} else {
			multimediaRemover.removeRemovedFiles();
			Intent result = new Intent();
			result.putExtra(SAVE_SURVEY_RESULT_KEY, RESULT_SAVED);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (!readOnlyMode) {
			SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
		}
		Intent result = new Intent();
		Bundle extras = new Bundle();
		extras.putInt(SAVE_SURVEY_RESULT_KEY, RESULT_ATTRIBUTES);
		extras.putParcelableArrayList(SurveyTool.SURVEY_LAYER_ATTRIBUTES_KEY, layerAttributes);
		extras.putBoolean(ATTRIBUTES_MODIFIED_KEY, attributesModified);
		multimediaRemover.onSaveInstanceState(extras);
		result.putExtras(extras);
		setResult(RESULT_CANCELED, result);
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (!readOnlyMode) {
			SurveyAttributesViewHelper.readAttributeFields(attributeViews, layerAttributes);
		}
		outState.putAll(getIntent().getExtras());
		outState.putParcelableArrayList(SurveyTool.SURVEY_LAYER_ATTRIBUTES_KEY, layerAttributes);
		outState.putBoolean(ATTRIBUTES_MODIFIED_KEY, attributesModified);
		if (multimediaRequest != null) {
			outState.putParcelable(MULTIMEDIA_REQUEST, multimediaRequest);
		}
		multimediaRemover.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return multimediaCopyTask;
	}

	@Override
	public void openMultimediaAttribute(LayerAttributeValue attribute) {
		Intent intent = new Intent(this, AttributeMultimediaActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean(READ_ONLY_MODE_KEY, readOnlyMode);
		bundle.putBoolean(ATTRIBUTES_MODIFIED_KEY, attributesModified);
		bundle.putString(AttributeMultimediaActivity.MULTIMEDIA_ITEMS_KEY, attribute.getAttrTextValue());
		bundle.putString(AttributeMultimediaActivity.MULTIMEDIA_OBJECT_UUID, uuid);
		bundle.putSerializable(AttributeMultimediaActivity.MULTIMEDIA_TYPE, MultimediaType.findType(attribute.getAttrType()));
		bundle.putString(AttributeMultimediaActivity.MULTIMEDIA_ATTR_DESCRIPTION, attribute.getAttrDescription());
		bundle.putString(AttributeMultimediaActivity.MULTIMEDIA_ATTR_NAME, attribute.getAttrName());
		multimediaRemover.onSaveInstanceState(bundle);
		intent.putExtras(bundle);
		startActivityForResult(intent, AttributeMultimediaActivity.MULTIMEDIA_REQ);
	}

	@Override
	public void addNewMultimediaItem(LayerAttributeValue attribute) {
		AddMultimediaDialog dialog = new AddMultimediaDialog();
		Bundle bundle = new Bundle();
		bundle.putSerializable(AddMultimediaDialog.MULTIMEDIA_TYPE, MultimediaType.findType(attribute.getAttrType()));
		bundle.putString(AddMultimediaDialog.MULTIMEDIA_COLUMN_NAME, attribute.getAttrName());
		dialog.setArguments(bundle);
		getFragmentManager().beginTransaction().add(dialog, AddMultimediaDialog.TAG).commit();
	}

	@Override
	public void onPickNewOrExisting(MultimediaType multimediaType, String multimediaColumnName, boolean isNew) {
		android.net.Uri uri = isNew ? MultimediaHelper.createNewMultimedia(this, uuid, multimediaType)
				: MultimediaHelper.addExistingMultimedia(this, uuid, multimediaType);
		multimediaRequest = uri == null ? null : new MultimediaObjectRequest(uri, multimediaColumnName);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == AttributeMultimediaActivity.MULTIMEDIA_REQ) {
			if (data != null && data.getExtras() != null) {
				Bundle extras = data.getExtras();
				LayerAttributeValue attribute = findAttribute(extras.getString(AttributeMultimediaActivity.MULTIMEDIA_ATTR_NAME));
				ArrayList<String> items = extras.getStringArrayList(AttributeMultimediaActivity.MULTIMEDIA_ITEMS_KEY);
				if (attribute != null && items != null) {
					attribute.setAttrTextValue(TextUtils.join(";", items));
				}
				attributesModified |= extras.getBoolean(ATTRIBUTES_MODIFIED_KEY, false);
				multimediaRemover.onRestoreState(extras);
				refreshViews();
			}
		} else if (requestCode == MultimediaHelper.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE
				|| requestCode == MultimediaHelper.CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK && multimediaRequest != null) {
				addMultimediaFile(new File(multimediaRequest.multimediaRequestUri.getPath()).getName(), requestCode);
				refreshViews();
			} else {
				MultimediaHelper.showToastOnResultFailed(this, requestCode);
			}
			multimediaRequest = null;
		} else if (requestCode == MultimediaHelper.CAPTURE_VOICE_ACTIVITY_REQUEST_CODE
				|| requestCode == MultimediaHelper.PICK_IMAGE_ACTIVITY_REQUEST_CODE
				|| requestCode == MultimediaHelper.PICK_VIDEO_ACTIVITY_REQUEST_CODE
				|| requestCode == MultimediaHelper.PICK_VOICE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK && multimediaRequest != null) {
				multimediaCopyTask = new MultimediaCopyTask(this, MultimediaStorage.getInstance().getMultimediaDir(), requestCode,
						multimediaRequest.multimediaRequestUri);
				multimediaCopyTask.execute(data);
			} else {
				MultimediaHelper.showToastOnResultFailed(this, requestCode);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onFinishMultimediaCopyTask(Integer errorCode, String copiedFileName, int requestCode) {
		if (errorCode != null) {
			MultimediaHelper.showToastOnResultFailed(this, errorCode);
		}
		if (copiedFileName != null) {
			if (StringUtils.isNullOrEmpty(copiedFileName)) {
				MultimediaHelper.showToastOnResultFailed(this, requestCode);
			} else {
				addMultimediaFile(copiedFileName, requestCode);
			}
		}
		multimediaCopyTask = null;
		multimediaRequest = null;
		refreshViews();
	}

	/**
	 * Appends a file name to the ';'-separated value of the attribute of the pending request.
	 */
	private void addMultimediaFile(String fileName, int requestCode) {
		LayerAttributeValue attribute = multimediaRequest == null ? null : findAttribute(multimediaRequest.multimediaColumn);
		if (attribute == null) {
			MultimediaHelper.showToastOnResultFailed(this, requestCode);
			return;
		}
		String value = attribute.getAttrTextValue();
		List<String> items = StringUtils.isNullOrEmpty(value) ? new ArrayList<String>() : StringUtils.splitStringByChar(value, ';');
		if (items.contains(fileName)) {
			MultimediaHelper.showToastOnResultFailed(this, MultimediaHelper.MULTIMEDIA_DUPLICATE_CODE);
			return;
		}
		attribute.setAttrTextValue(StringUtils.isNullOrEmpty(value) ? fileName : value + ";" + fileName);
		multimediaRemover.addAddedFile(fileName);
		attributesModified = true;
	}

	private LayerAttributeValue findAttribute(String attrName) {
		for (LayerAttributeValue attribute : layerAttributes) {
			if (attribute.getAttrName().equals(attrName)) {
				return attribute;
			}
		}
		return null;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (!buildingViews) {
			attributesModified = true;
		}
	}
}

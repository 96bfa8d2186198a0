/*
 * Builds a filter form for the attributes of one vector layer table and hands the chosen filter
 * values back to the caller. onCreate reads the table's attributes through the ORMLite database
 * helper. It adds one RelativeLayout row per visible attribute, choosing the widgets by attribute
 * type, and prefills each row from a map of filter values restored from saved state or from the
 * intent extras. The map afv and the row container lm are static, so setEditTextValueFromList can
 * write a list selection into both without an instance. onSaveInstanceState and the Save button
 * scan typed text and operator signs out of the rows into afv, and Save returns the whole map in
 * the result intent.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import pl.com.norveno.android.libs.commons.views.DatePicker;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.AttributeDialog;

/**
 * Silences API-level lint warnings, for example about setMarginEnd, which the code calls only
 * behind SDK_INT >= 17 checks.
 */
@SuppressLint("NewApi")
public class AttributesFilter extends OrmLiteBaseActivity<MetaDatabaseHelper>  implements OnClickListener{

	private static final String TAG = AttributesFilter.class.getSimpleName();
	/**
	 * Key under which the whole filter map travels in the launching intent's extras, in saved
	 * instance state and in the result intent.
	 */
	public final static String ATTRIBUTE_FILTER_VALUES = "attributes_filter_values";
	/**
	 * Key for the list of selected values, used both in the dialog arguments and in the Intent
	 * that setEditTextValueFromList reads.
	 */
	public static final String ATTRIBUTE_LIST_SELECTED_ITEMS = "attr_list_selected_items";
	public static final String ATTRIBUTE_TABLE_NAME = "attr_table_name";
	public static final String ATTRIBUTE_COLUMN_NAME = "attr_column_name";
    /**
     * Result code passed to setResult on save. It is 1, not RESULT_OK (-1), so callers must
     * compare against this constant.
     */
    public final static int FILTER_ATTRIBUTES = 1;
    /**
     * Shared statically so setEditTextValueFromList can reach the rows; onCreate reassigns it, so
     * it points at the layout of the most recently created instance.
     */
    static LinearLayout lm;
    /**
     * Filter values keyed by bare column name, or by date(column) for date attributes. onCreate
     * replaces it wholesale, and it is serialized as one HashMap into saved state and the result.
     */
    static HashMap<String, AttributesFilterValues> afv = new HashMap<String, AttributesFilterValues>();
    Button bSave;
    /**
     * Layer table whose attributes are listed; read from the launching intent and passed on to the
     * value-list dialog.
     */
    private String tableName;

    /**
     * Copies each row's current text and sign into afv before serializing it, so typed values
     * survive recreation of the activity.
     */
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	for (int i = 0; i < lm.getChildCount(); i++) {
        	View relative = lm.getChildAt(i);
        	// Each row is a RelativeLayout. The children are read in order, so the last Button
        	// child sets the sign, and the last EditText or DatePicker sets the value and the tag.
        	if(relative instanceof RelativeLayout){
        		String value = "";
        		String tag = "";
        		String sign = "";
        		for(int x=0; x<((ViewGroup) relative).getChildCount(); x++){
        			View y = ((RelativeLayout)relative).getChildAt(x);
        			// CheckBox is a Button subclass, so media rows also set a sign here, but their
        			// tag stays empty and nothing is stored. The ImageButton in string and
        			// dictionary rows is not a Button, so their sign stays empty.
        			if(y instanceof Button){
        				sign = ((Button)y).getText().toString();
        			}else if(y instanceof EditText){
    					value = ((TextView)y).getText().toString();
    					tag = (String) y.getTag();
        			}else if(y instanceof pl.com.norveno.android.libs.commons.views.DatePicker){
    					value = ((TextView)y).getText().toString();
    					// Date entries are keyed date(column), the same key onCreate reads back
    					// for date rows.
    					tag = "date(" + y.getTag() + ")";
        			}
        		}
    			// Writes only when the key has no entry or its values list is null, so an entry
    			// holding a list, even an empty one, keeps it. Example: species with values [oak]
    			// stays untouched, while height holding only value 12 and sign > is replaced by
    			// the row's current text and sign.
    			if(!tag.isEmpty() && ( afv.get(tag) == null || afv.get(tag).values == null)){
					afv.put(tag, new AttributesFilterValues(value, sign));
    			}
        	}
        }
		// HashMap is Serializable, so the whole map fits in the bundle; onCreate reads it back
		// under the same key.
		outState.putSerializable(ATTRIBUTE_FILTER_VALUES, afv);
		super.onSaveInstanceState(outState);
	}
    
    /**
     * The action-bar home item acts as cancel. RESULT_CANCELED is set before back navigation
     * finishes the activity, and the item is still passed on to super.
     */
    @Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		if(item.getItemId() == android.R.id.home){

			setResult(RESULT_CANCELED);
			onBackPressed();
		}
		return super.onMenuItemSelected(featureId, item);
	}
    /**
     * Restores the filter map, then builds the rows. The launching intent must carry extras,
     * because extras is dereferenced for the filter map when there is no saved state and always
     * for the table name.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_attributes_filter);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.attribute_filter);
        // 5dp converted to pixels, the unit for every margin, padding and size below. At density
        // 2.0 it is 10 px, so the 10*dp buttons are 100 px square and the 6*dp clear icons are 60
        // px.
        final int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        Bundle extras = getIntent().getExtras();
        
        // Saved state takes precedence over the intent's map, so edits made before recreation are
        // kept; with neither source, filtering starts from an empty map.
        if (savedInstanceState != null){
        	afv = (HashMap<String, AttributesFilterValues>) savedInstanceState.getSerializable(ATTRIBUTE_FILTER_VALUES);
        }else if(extras.containsKey(ATTRIBUTE_FILTER_VALUES)) {
	    	afv = (HashMap<String, AttributesFilterValues>) extras.getSerializable(ATTRIBUTE_FILTER_VALUES);
		}else{
			afv = new HashMap<String, AttributesFilterValues>();
		}
        lm = (LinearLayout) findViewById(R.id.attribute_filter_layout);
        bSave = (Button) findViewById(R.id.bSaveAttributesFilter); 
        bSave.setOnClickListener(this);
        tableName = extras.getString(ATTRIBUTE_TABLE_NAME);
        try {
        	// The attributes are copied into a new list. If the query throws SQLException, the
        	// catch below only prints it and no rows are built.
        	final ArrayList<LayerVectorAttribute> attributes = new ArrayList<LayerVectorAttribute>(QueryHelper.getAttributesForVectorLayer(getHelper(), tableName));
        	// Empties the container so that it holds only the rows built below, which is all the
        	// scans in onSaveInstanceState, onClick and setEditTextValueFromList walk through.
        	lm.removeAllViews();
        	// Ids are taken by pre-incrementing index, so the first id is 2 and each field row
        	// uses three consecutive ids, for example 2, 3, 4 and then 5, 6, 7. The RelativeLayout
        	// rules below refer to these ids; clear icons and checkboxes get none.
        	int index = 1;
        	
        	for (final LayerVectorAttribute attr : attributes) {
        		// Hidden attributes get no row, but any afv entries they already have stay in the
        		// map and are returned on save.
        		if (attr.isVisible()) {
        			View row = null;
        			switch (attr.getTypeEnum()) {
					
					// TIME and STRING share this free-text row, whose overflow button also lets
					// the user pick values from a list.
					case TIME:
					case STRING:{
					    
						/*
						 * First element: editText
						 * Second element: TextView
						 * Third element: ImageButton, opens the value list
						 * Fourth element: ImageView, close button
						 * 
						 * the close button is "GONE" until there is a value
						 * 
						 */
						row = new RelativeLayout(this);
						final EditText stringEdit = new EditText(this);
						stringEdit.setSingleLine(true);
						stringEdit.setId(index += 1);
						stringEdit.setTag(attr.getColumnName());
		                stringEdit.setTextSize(16);
		                stringEdit.setTypeface(Typeface.DEFAULT_BOLD);
		                stringEdit.setBackgroundResource(R.drawable.attribute_button_background);
		                
		                TextView stringHeader = new TextView(this);
		                stringHeader.setId(index += 1);
		                stringHeader.setText(attr.getName());
		                
		                ImageButton image = new ImageButton(this);
		                image.setId(index += 1);
		                image.setImageResource(R.drawable.ic_menu_moreoverflow_normal_holo_light);
		                image.setBackgroundResource(R.drawable.attribute_button_background);
		                
		                // Clear icon overlaid on the field's top-right corner; it stays GONE while
		                // the field is empty.
		                final ImageView clearString = new ImageView(this);
						clearString
								.setBackgroundResource(R.drawable.clear_drawable);
						clearString.setVisibility(View.GONE);

						clearString
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										// Also makes the field focusable again, because
										// setEditTextValueFromList makes it unfocusable when it
										// shows a list. The whole afv entry for the column is
										// dropped, list and value alike.
										stringEdit.setText("");
										stringEdit
												.setFocusableInTouchMode(true);
										stringEdit.setFocusable(true);
										
										afv.remove(attr.getColumnName());
									}
								});

						stringEdit
								.addTextChangedListener(new TextWatcher() {

									@Override
									public void onTextChanged(
											CharSequence s, int start,
											int before, int count) {
										
									}

									@Override
									public void beforeTextChanged(
											CharSequence s, int start,
											int count, int after) {

									}

									// Keeps the clear icon visible exactly while the field has
									// text, including text set in code by the prefill below or by
									// setEditTextValueFromList.
									@Override
									public void afterTextChanged(
											Editable s) {
										String str = stringEdit
												.getText().toString();
										if (str.isEmpty()) {
											clearString.setVisibility(View.GONE);
										} else {
											if (clearString
													.getVisibility() == View.GONE) {
												clearString.setVisibility(View.VISIBLE);
											}
										}
									}
								});
		                
		                // The field fills the width left of the overflow button. Its 5*dp top
		                // padding leaves room for the header TextView, which is aligned to the
		                // field's top-left corner and drawn over it.
		                RelativeLayout.LayoutParams lpString = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						lpString.addRule(RelativeLayout.LEFT_OF, image.getId());
						lpString.setMargins(dp, dp, dp, 0);
						stringEdit.setPadding(dp, dp * 5, 0, dp);
		                stringEdit.setTag(attr.getColumnName());
		                
		                
						RelativeLayout.LayoutParams lpStringHeader = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						lpStringHeader.addRule(RelativeLayout.ALIGN_TOP, stringEdit.getId());
						lpStringHeader.addRule(RelativeLayout.ALIGN_LEFT, stringEdit.getId());
		                stringHeader.setPadding( dp,dp,dp,dp );
		                
		                
		                
		                
		                // A square 10*dp button pinned to the right and stretched to the field's
		                // top and bottom. setMarginEnd exists only from API 17, so older versions
		                // get a plain right margin.
		                RelativeLayout.LayoutParams lpIb = new RelativeLayout.LayoutParams(dp * 10, dp * 10);
						if (android.os.Build.VERSION.SDK_INT >= 17) {
							lpIb.setMarginEnd(dp);
						} else {
							lpIb.setMargins(0, 0, dp, 0);
						}
						lpIb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						lpIb.addRule(RelativeLayout.ALIGN_TOP, stringEdit
								.getId());
						lpIb.addRule(RelativeLayout.ALIGN_BOTTOM,
								stringEdit.getId());
		                
						// The clear icon is 6*dp square, aligned to the field's top and right
						// edges, so it sits inside the field next to the overflow button.
						RelativeLayout.LayoutParams lpIv = new RelativeLayout.LayoutParams(
								dp * 6, dp * 6);
						lpIv.addRule(RelativeLayout.ALIGN_TOP,
								stringEdit.getId());
						lpIv.addRule(RelativeLayout.ALIGN_RIGHT,
								stringEdit.getId());

						
						((ViewGroup) row).addView(stringEdit, lpString);
						((ViewGroup) row).addView(stringHeader, lpStringHeader);
						((ViewGroup) row).addView(
								image, lpIb);
						((ViewGroup) row).addView(
								clearString, lpIv);

						// The tag is the bare column name. The save scans and
						// setEditTextValueFromList find this field by it.
						stringEdit.setTag(attr.getColumnName());
						
						// Prefill: a non-empty list selection is shown as comma-separated text;
						// otherwise the single typed value is shown.
						if (afv.get(attr.getColumnName()) != null) {
							if (afv.get(attr.getColumnName()).values != null
									&& !afv.get(attr.getColumnName()).values
											.isEmpty()) {

								String values = afv
										.get(attr.getColumnName()).values
										.toString();

								// ArrayList.toString gives, for example, [oak, pine]. Dropping the
								// first and last characters shows oak, pine.
								stringEdit
										.setText(values.substring(1,
												values.length() - 1));

								if (!stringEdit.getText().toString().isEmpty()) {
									clearString.setVisibility(View.VISIBLE);
								}

							} else {
								stringEdit
										.setText(afv.get(attr.getColumnName()).value);
								if (!stringEdit.getText().toString().isEmpty()) {
									clearString.setVisibility(View.VISIBLE);
								}
							}
						}
		                
		                
		                
		                // Opens the value-list dialog seeded with the column's current selection,
		                // following the same steps as showDictionaryPicker.
		                image.setOnClickListener( 
		                		new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										ArrayList<String> selected = new ArrayList<String>();
										try {
											if (afv.get(attr.getColumnName()) != null
													&& afv.get(attr.getColumnName()).values != null){
												selected = afv.get(
														attr.getColumnName()).values;
											}
											else {
												// With no list yet, the column's entry is replaced
												// by a new one built from the empty list. That same
												// list object is then put into the dialog arguments.
												afv.put(
														attr.getColumnName(),
														new AttributesFilterValues(selected));
											}
											
												FragmentManager fm = getFragmentManager();
												AttributeDialog attributeDialog = new AttributeDialog();
												Bundle data = new Bundle();
												data.putString(
														ATTRIBUTE_TABLE_NAME,
														tableName);
												String attrColumnName = attr
														.getColumnName();
												data.putString(
														ATTRIBUTE_COLUMN_NAME,
														attrColumnName);
												data.putStringArrayList(
														ATTRIBUTE_LIST_SELECTED_ITEMS,
														selected);
												attributeDialog
														.setArguments(data);
												attributeDialog.show(fm,
														"Attributes");
												
											
										} catch (Exception e) {
											// Any failure while opening the dialog is only logged,
											// and the row stays as it was.
											Log.e("ERR", e.toString());
										}
										
									}
								}
		                );
						
		                
		                
		                break;
					}
					// Dictionary values are picked, not typed. The field is a plain TextView
					// rather than an EditText, so the save scans skip it, and its afv entry comes
					// only from list selections and from the clear icon.
					case DICTIONARY:{
						
						/*
						 * First element: TextView with the value, opens the dictionary picker
						 * Second element: TextView header
						 * Third element: ImageButton, overflow image at the end of layout
						 * Fourth element: ImageView, close button, "GONE" until there is a value
						 */
						
						row = new RelativeLayout(this);
						final TextView dictionary = new TextView(this);
						
						dictionary.setFocusableInTouchMode(false);
						dictionary.setFocusable(false);
						dictionary.setSingleLine(true);
						dictionary.setId(index+=1);
		                dictionary.setTag(attr.getColumnName());
		                dictionary.setTextSize(16);
		                dictionary.setTypeface(Typeface.DEFAULT_BOLD);
		                dictionary.setBackgroundResource(R.drawable.attribute_button_background);
		                
		                dictionary.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								showDictionaryPicker(attr);
								
							}
						});
		                
		                // A long click opens the same picker and consumes the event by returning
		                // true.
		                dictionary.setOnLongClickListener(new View.OnLongClickListener() {
							
							@Override
							public boolean onLongClick(View v) {
								showDictionaryPicker(attr);
								return true;
							}
						});
						
						TextView dictionaryHeader = new TextView(this);
		                dictionaryHeader.setId(index += 1);
		                dictionaryHeader.setText(attr.getName());
		                
		                ImageButton overflowImage = new ImageButton(this);
		                overflowImage.setId(index += 1);
		                overflowImage.setImageResource(R.drawable.ic_menu_moreoverflow_normal_holo_light);
		                overflowImage.setBackgroundResource(R.drawable.attribute_button_background);
		                
		                final ImageView clearValue = new ImageView(this);
						clearValue
								.setBackgroundResource(R.drawable.clear_drawable);
						clearValue.setVisibility(View.GONE);

						clearValue
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										// Makes the TextView focusable again and removes the
										// column's entry, so no dictionary filter for it is
										// returned unless a new selection is made.
										dictionary.setText("");
										dictionary
												.setFocusableInTouchMode(true);
										dictionary.setFocusable(true);
										
										afv.remove(attr.getColumnName());
									}
								});

						dictionary
								.addTextChangedListener(new TextWatcher() {

									@Override
									public void onTextChanged(
											CharSequence s, int start,
											int before, int count) {
										
									}

									@Override
									public void beforeTextChanged(
											CharSequence s, int start,
											int count, int after) {

									}

									@Override
									public void afterTextChanged(
											Editable s) {
										String str = dictionary
												.getText().toString();
										if (str.isEmpty()) {
											clearValue.setVisibility(View.GONE);
										} else {
											if (clearValue
													.getVisibility() == View.GONE) {
												clearValue.setVisibility(View.VISIBLE);
											}
										}
									}
								});
		                
		                
                      
		                // Same geometry as the string row: the value fills the width left of the
		                // overflow button, with the header drawn over its top-left corner.
		                RelativeLayout.LayoutParams lpDictionary = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						lpDictionary.addRule(RelativeLayout.LEFT_OF, overflowImage.getId());
						lpDictionary.setMargins(dp, dp, dp, 0);
						dictionary.setPadding(dp, dp * 5, 0, dp);
						dictionary.setTag(attr.getColumnName());
		                
		                
						RelativeLayout.LayoutParams lpDictionaryHeader = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						lpDictionaryHeader.addRule(RelativeLayout.ALIGN_TOP, dictionary.getId());
						lpDictionaryHeader.addRule(RelativeLayout.ALIGN_LEFT, dictionary.getId());
						dictionaryHeader.setPadding( dp,dp,dp,dp );
		                
		                
		                RelativeLayout.LayoutParams lpDb = new RelativeLayout.LayoutParams(dp * 10, dp * 10);
						if (android.os.Build.VERSION.SDK_INT >= 17) {
							lpDb.setMarginEnd(dp);
						} else {
							lpDb.setMargins(0, 0, dp, 0);
						}
						lpDb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						lpDb.addRule(RelativeLayout.ALIGN_TOP, dictionary.getId());
						lpDb.addRule(RelativeLayout.ALIGN_BOTTOM, dictionary.getId());

						RelativeLayout.LayoutParams lpDv = new RelativeLayout.LayoutParams(dp * 6, dp * 6);
						lpDv.addRule(RelativeLayout.ALIGN_TOP, dictionary.getId());
						lpDv.addRule(RelativeLayout.ALIGN_RIGHT, dictionary.getId());

						
						((ViewGroup) row).addView(dictionary, lpDictionary);
						((ViewGroup) row).addView(dictionaryHeader, lpDictionaryHeader);
						((ViewGroup) row).addView(overflowImage, lpDb);
						((ViewGroup) row).addView(clearValue, lpDv);

						dictionary.setTag(attr.getColumnName());
						
						// Prefill follows the same rule as the string row: a non-empty list is
						// shown comma-separated, otherwise the single value.
						if (afv.get(attr.getColumnName()) != null) {
							
							if (afv.get(attr.getColumnName()).values != null && !afv.get(attr.getColumnName()).values.isEmpty()) {

								String values = afv.get(attr.getColumnName()).values.toString();
								dictionary.setText(values.substring(1,values.length() - 1));

								if (!dictionary.getText().toString().isEmpty()) {
									clearValue.setVisibility(View.VISIBLE);
								}

							} else {
								dictionary.setText(afv.get(attr.getColumnName()).value);
								if (!dictionary.getText().toString().isEmpty()) {
									clearValue.setVisibility(View.VISIBLE);
								}

							}

						}
						// The overflow button is a third way to open the same picker.
						overflowImage.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								showDictionaryPicker(attr);
								
							}
						});

						
						break;
					}
					// DOUBLE and INTEGER share a numeric row, which has an operator button where
					// the string row has a list button.
					case DOUBLE:
					case INTEGER: {
						
						/*
						 * First element: editText
						 * Second element: TextView
						 * Third element: Button sign
						 * Fourth element: ImageView, close button
						 */
						row = new RelativeLayout(this);
						
						final EditText number = new EditText(this);
						number.setSingleLine(true);
						// Signed numbers are allowed. DOUBLE attributes also accept a decimal point.
						number.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
								| ("DOUBLE".equals(attr.getTypeEnum().name()) ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
						number.setId(index += 1);
						
						TextView numberHeader = new TextView(this);
						numberHeader.setId(index += 1);
		                
		                // Its text is the comparison sign that the save scans store next to the
		                // typed number.
		                final Button mOperator = new Button(this);
		                mOperator.setId(index+=1);
		                mOperator.setBackgroundResource(R.drawable.attribute_button_background);
		                number.setTextSize(16);
		                number.setTypeface(Typeface.DEFAULT_BOLD);
		                number.setBackgroundResource(R.drawable.attribute_button_background);
		                
		                final ImageView clearNumber = new ImageView(this);
						clearNumber
								.setBackgroundResource(R.drawable.clear_drawable);
						clearNumber.setVisibility(View.GONE);

						clearNumber
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										// Empties only the text and removes the entry; the
										// operator keeps its sign. On Save the row is scanned
										// again and writes an entry with an empty value and that
										// sign.
										number.setText("");
										
										afv.remove(attr.getColumnName());
									}
								});

						number
								.addTextChangedListener(new TextWatcher() {

									@Override
									public void onTextChanged(
											CharSequence s, int start,
											int before, int count) {
										
									}

									@Override
									public void beforeTextChanged(
											CharSequence s, int start,
											int count, int after) {

									}

									@Override
									public void afterTextChanged(
											Editable s) {
										String num = number
												.getText().toString();
										if (num.isEmpty()) {
											clearNumber.setVisibility(View.GONE);
										} else {
											if (clearNumber
													.getVisibility() == View.GONE) {
												clearNumber.setVisibility(View.VISIBLE);
											}
										}
									}
								});
		                
		                
                      
		                RelativeLayout.LayoutParams lpNumber = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						lpNumber.addRule(RelativeLayout.LEFT_OF, mOperator.getId());
						lpNumber.setMargins(dp, dp, dp, 0);
						number.setPadding(dp, dp * 5, 0, dp);
						number.setTag(attr.getColumnName());
		                
		                
						RelativeLayout.LayoutParams lpHeader = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						lpHeader.addRule(RelativeLayout.ALIGN_TOP, number.getId());
						lpHeader.addRule(RelativeLayout.ALIGN_LEFT, number.getId());
						numberHeader.setPadding( dp,dp,dp,dp );
		                
		                
		                RelativeLayout.LayoutParams mOperatorParams = new RelativeLayout.LayoutParams(dp * 10, dp * 10);
						if (android.os.Build.VERSION.SDK_INT >= 17) {
							mOperatorParams.setMarginEnd(dp);
						} else {
							mOperatorParams.setMargins(0, 0, dp, 0);
						}
						mOperatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						mOperatorParams.addRule(RelativeLayout.ALIGN_TOP, number.getId());
						mOperatorParams.addRule(RelativeLayout.ALIGN_BOTTOM, number.getId());

						RelativeLayout.LayoutParams numberlpIv = new RelativeLayout.LayoutParams(dp * 6, dp * 6);
						numberlpIv.addRule(RelativeLayout.ALIGN_TOP, number.getId());
						numberlpIv.addRule(RelativeLayout.ALIGN_RIGHT, number.getId());

						
						((ViewGroup) row).addView(number, lpNumber);
						((ViewGroup) row).addView(numberHeader, lpHeader);
						((ViewGroup) row).addView(mOperator, mOperatorParams);
						((ViewGroup) row).addView(clearNumber, numberlpIv);

						numberHeader.setText(attr.getName());
						// An existing entry restores both value and sign; otherwise the operator
						// defaults to =.
						if (afv.get(attr.getColumnName()) != null) {
							number.setText(afv.get(attr.getColumnName()).value);
							mOperator.setText(afv.get(attr.getColumnName()).sign);
							if (!number.getText().toString().isEmpty()) {
								clearNumber.setVisibility(View.VISIBLE);
							}
						} else {
							mOperator.setText("=");
						}
						
						
						// Shows a single-choice list of operators from the string array; choosing
						// one writes it to the button and closes the dialog.
						mOperator.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								final ArrayAdapter<String> operatorAdapter = new ArrayAdapter<String>(
										AttributesFilter.this,
										android.R.layout.simple_list_item_1,
										getResources()
												.getStringArray(
														R.array.forestinfo_search_operators));
								// Item 1 is preselected whatever the button currently shows. The
								// list's item click listener is set after create(), once
								// getListView() returns the dialog's list.
								final AlertDialog dialog = new AlertDialog.Builder(
										AttributesFilter.this)
										.setSingleChoiceItems(operatorAdapter,
												1,
												null)
										.setNegativeButton(R.string.close, null)
										.create();

								dialog.getListView().getCheckedItemIds();
								dialog.getListView().setItemsCanFocus(true);
								dialog.getListView().setOnItemClickListener(
										new OnItemClickListener() {

											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view, int position,
													long id) {
												mOperator.setText(operatorAdapter
														.getItem(position));
												
												dialog.dismiss();
											}
										});
								dialog.show();
								
							}
						});
						
						
						
						

						break;
					}
					// The date row mirrors the numeric row but uses the DatePicker view. Its afv
					// key is date(column), while its view tag is the bare column name.
					case DATE: {
						
						/*
						 * First element: DatePicker
						 * Second element: TextView
						 * Third element: Button sign
						 * Fourth element: ImageView, close button
						 */
						row = new RelativeLayout(this);
						
						final DatePicker date = new DatePicker(this, null, true);
						date.setSingleLine(true);
						date.setInputType(InputType.TYPE_CLASS_NUMBER);
						date.setId(index += 1);
						
						TextView dateHeader = new TextView(this);
						dateHeader.setId(index += 1);
		                
		                final Button dateOperator = new Button(this);
		                dateOperator.setId(index+=1);
		                dateOperator.setBackgroundResource(R.drawable.attribute_button_background);
		                date.setTextSize(16);
		                date.setTypeface(Typeface.DEFAULT_BOLD);
		                date.setBackgroundResource(R.drawable.attribute_button_background);
		                
		                final ImageView clearDate = new ImageView(this);
		                clearDate
								.setBackgroundResource(R.drawable.clear_drawable);
		                clearDate.setVisibility(View.GONE);

		                clearDate
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										date.setText("");
										
										afv.remove(attr.getColumnName());
									}
								});

		                date
								.addTextChangedListener(new TextWatcher() {

									@Override
									public void onTextChanged(
											CharSequence s, int start,
											int before, int count) {
										
									}

									@Override
									public void beforeTextChanged(
											CharSequence s, int start,
											int count, int after) {

									}

									@Override
									public void afterTextChanged(
											Editable s) {
										String num = date
												.getText().toString();
										if (num.isEmpty()) {
											clearDate.setVisibility(View.GONE);
										} else {
											if (clearDate
													.getVisibility() == View.GONE) {
												clearDate.setVisibility(View.VISIBLE);
											}
										}
									}
								});
		                
		                RelativeLayout.LayoutParams lpDate = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
						lpDate.addRule(RelativeLayout.LEFT_OF, dateOperator.getId());
						lpDate.setMargins(dp, dp, dp, 0);
						date.setPadding(dp, dp * 5, 0, dp);
						date.setTag(attr.getColumnName());
		                
		                
						RelativeLayout.LayoutParams lpDateHeader = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						lpDateHeader.addRule(RelativeLayout.ALIGN_TOP, date.getId());
						lpDateHeader.addRule(RelativeLayout.ALIGN_LEFT, date.getId());
						dateHeader.setPadding( dp,dp,dp,dp );
		                
		                
		                RelativeLayout.LayoutParams dateOperatorParams = new RelativeLayout.LayoutParams(dp * 10, dp * 10);
						if (android.os.Build.VERSION.SDK_INT >= 17) {
							dateOperatorParams.setMarginEnd(dp);
						} else {
							dateOperatorParams.setMargins(0, 0, dp, 0);
						}
						dateOperatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						dateOperatorParams.addRule(RelativeLayout.ALIGN_TOP, date.getId());
						dateOperatorParams.addRule(RelativeLayout.ALIGN_BOTTOM, date.getId());

						RelativeLayout.LayoutParams datelpIv = new RelativeLayout.LayoutParams(dp * 6, dp * 6);
						datelpIv.addRule(RelativeLayout.ALIGN_TOP, date.getId());
						datelpIv.addRule(RelativeLayout.ALIGN_RIGHT, date.getId());

						
						((ViewGroup) row).addView(date, lpDate);
						((ViewGroup) row).addView(dateHeader, lpDateHeader);
						((ViewGroup) row).addView(dateOperator, dateOperatorParams);
						((ViewGroup) row).addView(clearDate, datelpIv);

						dateHeader.setText(attr.getName());
						
						// The same date(column) key the save scans build, so a stored date filter
						// is found again here.
						String columnName = "date(" + attr.getColumnName() + ")";
						
						if (afv.get(columnName) != null) {
							date.setText(afv.get(columnName).value);
							dateOperator.setText(afv.get(columnName).sign);
							if (!date.getText().toString().isEmpty()) {
								clearDate.setVisibility(View.VISIBLE);
							}
						} else {
							dateOperator.setText("=");
						}
						
						
						// Same operator picker as the numeric row, writing into this row's
						// operator button.
						dateOperator.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								final ArrayAdapter<String> operatorAdapter = new ArrayAdapter<String>(
										AttributesFilter.this,
										android.R.layout.simple_list_item_1,
										getResources()
												.getStringArray(
														R.array.forestinfo_search_operators));
								final AlertDialog dialog = new AlertDialog.Builder(
										AttributesFilter.this)
										.setSingleChoiceItems(operatorAdapter,
												1,
												null)
										.setNegativeButton(R.string.close, null)
										.create();

								dialog.getListView().getCheckedItemIds();
								dialog.getListView().setItemsCanFocus(true);
								dialog.getListView().setOnItemClickListener(
										new OnItemClickListener() {

											@Override
											public void onItemClick(
													AdapterView<?> parent,
													View view, int position,
													long id) {
												dateOperator.setText(operatorAdapter
														.getItem(position));
												
												dialog.dismiss();
											}
										});
								dialog.show();
								
							}
						});
						
						
						
						

						break;
					}
					// Media attributes get only a checkbox. A checked box means an entry exists
					// for the column; no value or sign is entered here.
					case PHOTO:
					case MOVIE:
					case RECORD:{
						row = new RelativeLayout(this);
						CheckBox photo = new CheckBox(this);
						RelativeLayout.LayoutParams photolayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						
						photo.setText(attr.getName());
						// Any existing entry for the column, whatever it holds, shows the box as
						// checked.
						if (afv.get(attr.getColumnName()) != null) {
							photo.setChecked(true);
						}
						
						final String attributeName = attr.getColumnName();
						
						// The checkbox edits afv directly on each change. The row has no tagged
						// field, so the save scans leave its entry alone.
						photo.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									afv.put(attributeName, new AttributesFilterValues(true));
								}
								else {
									afv.remove(attributeName);
								}
								
							}
						});
						((ViewGroup) row).addView(photo, photolayout);
						break;
					}
					// Any other type leaves row null, so no row is added for it.
					default:
						break;
					}
					
					if (row != null)
						lm.addView(row);
					
				}
        	}
        	
	        
		} catch (SQLException e) {
			// Only printed; the activity stays open with no attribute rows.
			e.printStackTrace();
		} 
        
    }
    
    /**
     * Opens the value-list dialog for an attribute, seeded with its current selection. If afv has
     * no list for the column, a new entry built from an empty list is stored first, so afv and the
     * dialog arguments hold the same list object. The arguments carry the table, the column and
     * the selection under the class's key constants.
     */
    private void showDictionaryPicker(LayerVectorAttribute attr){
    	ArrayList<String> selected = new ArrayList<String>();
		try {
			if (afv.get(attr.getColumnName()) != null
					&& afv.get(attr.getColumnName()).values != null){
				selected = afv.get(
						attr.getColumnName()).values;
			}
			else {
				afv.put(
						attr.getColumnName(),
						new AttributesFilterValues(selected));
			}
			
				FragmentManager fm = getFragmentManager();
				AttributeDialog attributeDialog = new AttributeDialog();
				Bundle data = new Bundle();
				data.putString(
						ATTRIBUTE_TABLE_NAME,
						tableName);
				String attrColumnName = attr
						.getColumnName();
				data.putString(
						ATTRIBUTE_COLUMN_NAME,
						attrColumnName);
				data.putStringArrayList(
						ATTRIBUTE_LIST_SELECTED_ITEMS,
						selected);
				attributeDialog
						.setArguments(data);
				attributeDialog.show(fm,
						"Attributes");
				
			
		} catch (Exception e) {
			Log.e("ERR", e.toString());
		}
    }
    
    /**
     * Empties the static container on destruction.
     */
    @Override
    protected void onDestroy() {
    	lm.removeAllViewsInLayout();
    	super.onDestroy();
    }
	/**
	 * Stores a list selection for a column and shows the given text in that column's row. edittext
	 * must be the bare column name, because it serves both as the afv key and as the view tag
	 * matched below. The Intent must carry the list under ATTRIBUTE_LIST_SELECTED_ITEMS, and lm
	 * must still point at the form on screen.
	 */
	public static void setEditTextValueFromList(String edittext, String text,
			Intent result) {
		// The column's previous entry is replaced by one built from the list alone.
		afv.put(edittext, new AttributesFilterValues(result.getExtras().getStringArrayList(
				ATTRIBUTE_LIST_SELECTED_ITEMS)));
		for (int i = 0; i < lm.getChildCount(); i++) {
        	View v = lm.getChildAt(i);
			if(v instanceof RelativeLayout){
				for(int x=0; x<((ViewGroup) v).getChildCount(); x++){
					View y = ((RelativeLayout)v).getChildAt(x);
					// EditText, DatePicker and the dictionary TextView all match as TextViews.
					// Headers, operator buttons and checkboxes carry no tag and are skipped.
					if(y instanceof TextView && y.getTag() != null && y.getTag().equals(edittext)){
						((TextView) y).setText(text);
						// Empty text makes the field focusable and enabled again. Non-empty text
						// makes it unfocusable, so the keyboard doesn't open on a shown list.
						if(text.isEmpty()){
							y.setFocusableInTouchMode(true);
							y.setFocusable(true);
							y.setEnabled(true);
						}else{
							y.setFocusable(false);
						}
					}
				}
			}
		}
	}
	/**
	 * Save: scans every row into afv, returns the whole map and finishes the activity.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.bSaveAttributesFilter){
	        for (int i = 0; i < lm.getChildCount(); i++) {
	        	View relative = lm.getChildAt(i);
	        	if(relative instanceof RelativeLayout){
	        		String value = "";
	        		String tag = "";
	        		String sign = "";
	        		for(int x=0; x<((ViewGroup) relative).getChildCount(); x++){
	        			View y = ((RelativeLayout)relative).getChildAt(x);
	        			if(y instanceof Button){
	        				sign = ((Button)y).getText().toString();
	        			}else if(y instanceof EditText && y.isEnabled()){
	    					// Unlike onSaveInstanceState, this scan reads only enabled fields.
	    					value = ((TextView)y).getText().toString();
	    					tag = (String) y.getTag();
	        			}else if(y instanceof pl.com.norveno.android.libs.commons.views.DatePicker && y.isEnabled()){
	    					value = ((TextView)y).getText().toString();
	    					tag = "date(" + y.getTag() + ")";
	        			}
	        		}
	        		// Each tagged row writes its text and sign, even when the text is empty,
	        		// unless the entry already holds a non-empty list, so a list selection wins
	        		// over typed text. Example: species with [oak] keeps its list, while height
	        		// showing 12 with operator > becomes value 12, sign >.
	        		if(!tag.isEmpty()){
	        			if(afv.get(tag) != null){
	    					if(afv.get(tag).values == null || afv.get(tag).values.isEmpty()){
	    						afv.put(tag, new AttributesFilterValues(value, sign));
	    					}
	        			}else{
	        				afv.put(tag, new AttributesFilterValues(value, sign));
	        			}
	        		}
	        	}
	        }
	        // The map goes back under the same key the activity accepts in its extras, so a caller
	        // can pass it in again to reopen the form with these values.
	        Bundle extras  = new Bundle();
	        extras.putSerializable(AttributesFilter.ATTRIBUTE_FILTER_VALUES, afv);
	        Intent resultIntent = new Intent();
	        resultIntent.putExtras(extras);
	        // The result carries FILTER_ATTRIBUTES as its result code.
	        setResult(AttributesFilter.FILTER_ATTRIBUTES, resultIntent);
            this.finish();
		}
		
	}
    
}

/*
 * Shows the rows of one vector layer's attribute table in a paged grid, and lets the user filter,
 * sort and delete rows or send a chosen object back to the caller. Filter choices returned by the
 * filter screen are turned into a SQL WHERE fragment kept in the static field where, and header
 * clicks build an ORDER BY fragment in the static field sort. Every reload goes through
 * loadRecords, which queries on a background task behind a progress fragment and then either fills
 * the grid, appends a page, or falls back when nothing matched. removeRecords deletes the matching
 * rows and reloads. A row click opens an action dialog that either zooms to the object's extent or
 * finishes with a goto result.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.AttributeTableItem;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.views.TableGridView;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.tileproviders.BitmapLruCache;

public class AttributeTableActivity extends OrmLiteBaseActivity<MetaDatabaseHelper> {
    private String tableName;
    private String tableDescription;
    /**
     * Holds the most recent load task; each loadRecords call overwrites it, and it is the only
     * task onDestroy cancels.
     */
    AsyncTask<Void, Void, ResultData> loadRecordsTask;
    AsyncTask<Void, Void, Boolean> removeRecordsTask;
    private TableGridView.TableGridAdapter<AttributeTableItem> resultsAdapter;
    /**
     * Result code used by finishWithGotoObject; the caller then reads the three GOTO_ extras
     * below.
     */
    public static final int RESULT_GOTO_OBJECT_SELECTED = 246;
    public static final String GOTO_OBJECT_TYPE = "gotoObjectType";
    public static final String GOTO_OBJECT_PKUID = "gotoObjectPkuid";
    public static final String GOTO_OBJECT_TABLE = "gotoObjectTable";
    public static final String ATTRIBUTE_TABLE_NAME = "attr_table_name";
    public static final String ATTRIBUTE_TABLE_TITLE = "attr_table_title";
    public static final String SORT_COLUMN_ID = "sorted_column_id";
    public static final String SORT_ORDER_OPTION = "sorted_order_id";
    public static final String ATTRIBUTE_FILTER_VALUES = "attributes_filter_values";
    /**
     * Used as the request code when opening the filter screen; onActivityResult compares the
     * result code, not the request code, with this value, so the filter is applied only when the
     * filter screen returns 1 as its result.
     */
    public static final int FILTER_ATTRIBUTES = 1;
    public static final String FILTER_QUERY = "filter_query";
    public static final String IS_FILTER_BUTTON_HIDDEN_KEY = "is_filter_button_hidden_key";
    /**
     * Static, so both fragments are shared by every instance and outlive activity recreation;
     * where is empty or starts with " WHERE ", and sort is empty or starts with " ORDER BY ".
     */
    private static String where = "";
    private static String sort = "";
    private HashMap<String, AttributesFilterValues> filterMap;
    /**
     * orderOption is the header child index last clicked for sorting, -1 when none; sortOrderFlag
     * counts sort clicks, and its parity chooses ascending (even) or descending (odd) for the next
     * click.
     */
    static int orderOption = -1;
    static int sortOrderFlag = 0;

    /**
     * Set when a load returns rows without columns; it hides the filter menu item and makes header
     * clicks do nothing.
     */
    private boolean isFilterButtonHidden = false;

    @Override
    protected void onSaveInstanceState(Bundle SaveInstanceState) {
        // Saves the filter clause, filter selections, sort click count and sorted column so
        // onCreate can reload the same view; the sort text is not saved, as the static field still
        // holds it.
        SaveInstanceState.putString(FILTER_QUERY, where);
        SaveInstanceState.putSerializable(ATTRIBUTE_FILTER_VALUES, filterMap);
        // The keys are used as they stand: SORT_COLUMN_ID stores the click count and
        // SORT_ORDER_OPTION stores the column index, and onCreate reads them back the same way.
        SaveInstanceState.putInt(SORT_COLUMN_ID, sortOrderFlag);
        SaveInstanceState.putInt(SORT_ORDER_OPTION, orderOption);
        SaveInstanceState.putBoolean(IS_FILTER_BUTTON_HIDDEN_KEY, isFilterButtonHidden);
        super.onSaveInstanceState(SaveInstanceState);
    }

    TextView textHeader;
    ViewGroup view;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        final Intent data = getIntent();
        tableName = data.getStringExtra(ATTRIBUTE_TABLE_NAME);
        tableDescription = data.getStringExtra(ATTRIBUTE_TABLE_TITLE);

        // A progress fragment restored from an earlier instance is removed, since no task of this
        // instance would ever dismiss it.
        Fragment f = getFragmentManager().findFragmentByTag(ProgressInfoDialogFragment.TAG); 
        if (f != null)
            getFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();

        // Cancelled is the default result; only the goto and zoom paths replace it before
        // finishing.
        setResult(Activity.RESULT_CANCELED);

        setContentView(R.layout.attribute_table);
        final TextView tableTitle = (TextView)findViewById(R.id.forestinfo_table_title);
        tableTitle.setVisibility(View.GONE);

        TableGridView resultsGrid = (TableGridView) findViewById(R.id.forestinfo_table);

        view = (ViewGroup) findViewById(R.id.forestinfo_table_header);
        resultsGrid.setHeaderContainer(view);
        resultsGrid.setAutoColumnWidth(true);
        resultsGrid.setMoreButton(true);

        resultsGrid.setRowColorMode(2);
        textHeader = (TextView)findViewById(R.id.tvAttributeTableHeader);

        // Each item becomes one grid row of its value strings, and its column id, which is also
        // passed on as the object's pkuid, serves as the row id.
        resultsAdapter = resultsGrid.new TableGridAdapter<AttributeTableItem>(this){
            @Override
            protected String[] prepareData(AttributeTableItem el){
                List<String> values = el.getValues();
                return values.toArray(new String[values.size()]);
            }

            @Override
            protected String getItemId(AttributeTableItem item) {
                return String.valueOf(item.getColumnId());
            }

            @Override
            protected boolean isItemSelectable()
            {
                return true;
            }
        };

        // On restore the filter selections and clause come back from the bundle; on a fresh start
        // both static fragments are cleared so nothing left by an earlier instance applies.
        if (savedInstanceState != null) {
            where = savedInstanceState.getString(FILTER_QUERY);
            filterMap = (HashMap<String, AttributesFilterValues>) savedInstanceState.getSerializable(ATTRIBUTE_FILTER_VALUES);
            isFilterButtonHidden = savedInstanceState.getBoolean(IS_FILTER_BUTTON_HIDDEN_KEY);
        }
        else {
            where = "";
            sort = "";
        }

        resultsAdapter.setOnMoreClickListener(new TableGridView.OnMoreClickListener() {
            @Override
            public void moreClicked(int start) {
                // The next page starts at the adapter count minus one and keeps the current filter
                // and sort.
                loadRecords(resultsAdapter.getCount() - 1, where, sort);
            }
        });

        if (savedInstanceState != null) {
            // The restored view reloads from offset 0; the sort icon is set back only when a
            // column index above -1 was saved and at least one sort click happened.
            loadRecords(0, where, sort);
            if (savedInstanceState.containsKey(SORT_ORDER_OPTION) && savedInstanceState.getInt(SORT_ORDER_OPTION) > -1) {
                sortOrderFlag = savedInstanceState.getInt(SORT_COLUMN_ID);
                if (sortOrderFlag > 0) {
                    // The flag was incremented after the last click, so that click used flag - 1:
                    // after one click the flag is 1, (1 - 1) % 2 is 0, and the down icon matches
                    // the ascending order that click requested.
                    resultsGrid.setSortIcon(savedInstanceState.getInt(SORT_ORDER_OPTION),((sortOrderFlag - 1) % 2 == 0) ? R.drawable.sort_order_icon_down : R.drawable.sort_order_icon_up);
                }
            }
        }
        else
            loadRecords(0);

        resultsGrid.setOnItemClickListener(this.attributeTableOnItemClickListener);
        setTitle(tableDescription);
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.attribute_menu, menu);

        // The delete item depends on the attribute feature being enabled, the filter-off item on
        // an active filter, and the filter item is hidden for tables that returned no columns.
        if (!isOptionMenuVisible())
            menu.removeItem(R.id.attributeFilterRemoveObjects);
        
        if (isFilterEmpty())
        	menu.removeItem(R.id.attributeFilterOff);

        if (isFilterButtonHidden)
            menu.findItem(R.id.attributeFilter).setVisible(false);

		super.onCreateOptionsMenu(menu);
        return true;
	}

	protected boolean isOptionMenuVisible() {
		return AppFeatures.getInstance().stateOfMapLayerAttributes().equals(AppFeatureState.ENABLED);
	}
    
   private boolean isFilterEmpty() {
	   // The ternary binds looser than ||, so the filter counts as empty when either no selections
	   // are held or the clause is empty.
	   return filterMap == null || where.isEmpty() ? true : false;
   }

   @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.attributeFilterRemoveObjects) {
        	
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.delete_selected_attributes);
    		
    		// With no active filter the dialog warns that all rows are targeted, as removeRecords
    		// then receives the empty clause.
    		builder.setMessage(isFilterEmpty() ? R.string.delete_all_attributes_message : R.string.delete_selected_attributes_message);

    		builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    				// Selections are dropped before the delete so the refreshed menu shows no
    				// filter-off item; the clause itself is cleared only in the removal task's
    				// onPostExecute, after the delete has used it.
    				filterMap = null;
    				removeRecords(where);
   					invalidateOptionsMenu();
   					dialog.dismiss();
    		   }
    		 });
    		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    		 public void onClick(DialogInterface dialog, int which) {
    		    dialog.dismiss();
    		  }
    		});

        	AlertDialog alert = builder.create();
        	alert.show();
        } 
        else if (item.getItemId() == R.id.attributeFilterOff) {
     		// Turning the filter off also drops the sort; onPostExecute then clears the sort icon
     		// because sort is empty.
     		filterMap = null;
      		where = "";
      		sort = "";
   			loadRecords(0);
   			invalidateOptionsMenu();        	
        }
        else if (item.getItemId() == R.id.attributeFilter) {
        	Intent filter = new Intent(getApplicationContext(), AttributesFilter.class);
    		filter.putExtra(ATTRIBUTE_TABLE_NAME, tableName);
    		// Existing selections are handed over only when there are some, so the filter screen
    		// can show them.
    		if (filterMap != null && !filterMap.isEmpty())
    			filter.putExtra(ATTRIBUTE_FILTER_VALUES, filterMap);
    		startActivityForResult(filter, FILTER_ATTRIBUTES);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy(){
        // Only the load task is cancelled here; a running removal or extent task goes on.
        if (loadRecordsTask != null)
            loadRecordsTask.cancel(true);
        super.onDestroy();
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// The clause is rebuilt from scratch on each filter result, so earlier conditions never
		// accumulate.
		if (resultCode == FILTER_ATTRIBUTES) {
			filterMap = (HashMap<String, AttributesFilterValues>) data.getSerializableExtra(ATTRIBUTE_FILTER_VALUES);
			where = ""; 
			
			// Build the SQL WHERE clause from the selected filter values
			Boolean first = true;
			// Each entry maps a column name to its selection; the first kind that applies wins:
			// multimedia flag, then sign with value, then a list of values, then free text. The
			// first condition added opens with WHERE and later ones join with AND, tracked by
			// first.
			for (Map.Entry<String, AttributesFilterValues> entry : filterMap.entrySet())
			{
				AttributesFilterValues afv = entry.getValue();
				int size = afv.values.size();
				
				// A multimedia filter keeps rows whose column compares greater than zero.
				if (afv.getMultimedia) {
					if (first) {
						where += " WHERE " + entry.getKey()+ "> 0 ";
						first = false;
					}
					else 
						where += " AND " + entry.getKey() + "> 0 ";
				}
				else if (afv.sign != null && !afv.sign.isEmpty() && afv.value != null && !afv.value.isEmpty()) {
						String signOperator = "";
						// Translates the dialog's sign into a SQL operator; the ≥ and ≤ characters
						// become >= and <=, and any other sign leaves the operator empty. Example:
						// sign "≥" and value "5" on column h as the first entry give " WHERE
						// h>='5'".
						if (afv.sign.equals("="))
							signOperator = "=";
						else if (afv.sign.equals(">"))
							signOperator = ">";
						else if (afv.sign.equals("\u2265"))
							signOperator = ">=";
						else if (afv.sign.equals("<"))
							signOperator = "<";
						else if (afv.sign.equals("\u2264"))
							signOperator = "<=";
					if (first) {
							where += " WHERE " + entry.getKey()+ signOperator + "'"+ escapeSqlLiteral(afv.value) + "'";
							first = false;
					}
						else 
							where += " AND " + entry.getKey() + signOperator + "'" + escapeSqlLiteral(afv.value) +"'";
				}
				else if (size > 0) {
					for (String s : afv.values) {
						size--;
						// size is decremented before this test, so it equals values.size() - 1
						// only on the first value, which opens the IN list. Example: values a, b,
						// c on column k give " WHERE k IN ('a'" then ",'b'" and ",'c'", closed by
						// ")" after the loop.
						if (size == afv.values.size() - 1) {	
						   if (first) {
							   where += " WHERE " + entry.getKey()+ " IN ('" + escapeSqlLiteral(s) + "'";
							   first = false;
					        }
							else
								where += " AND " + entry.getKey() + " IN ('" + escapeSqlLiteral(s) + "'";
						 }
						else  
							where += ",'" + escapeSqlLiteral(s) + "'" ;
					}
					where += ")";
				}
				
				else if (size == 0 && afv.value != null && !afv.value.isEmpty()) {
				   // Free text with no value list becomes a substring match, e.g. value "ab" as a
				   // later entry adds " AND k LIKE '%ab%'".
				   if (first) {
						   where += " WHERE " + entry.getKey()+ " LIKE '%"+ escapeSqlLiteral(afv.value) + "%'";
						   first = false;
				    	}
					else
						where += " AND " + entry.getKey() + " LIKE '%" + escapeSqlLiteral(afv.value) + "%'";
				}
			}
			// Refreshing the menu lets the filter-off item appear now that a clause exists.
			invalidateOptionsMenu();
			loadRecords(0, where, sort);
		}
		super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both short overloads pass an empty order; the query choice in doInBackground still looks at
     * the static sort field.
     */
    protected void loadRecords(final int start){
        loadRecords(start, "", "");
    }

    protected void loadRecords(final int start, final String where){
        loadRecords(start, where, "");
    }

    /**
     * Queries one page from offset start on a background task; onPostExecute clears the grid when
     * start is 0 and appends otherwise.
     */
    protected void loadRecords(final int start, final String where, final String orderBy){
        loadRecordsTask = new AsyncTask<Void, Void, AttributeTableActivity.ResultData>(){
            @Override
            protected void onPreExecute() {
                ProgressInfoDialogFragment progress = new ProgressInfoDialogFragment();
                progress.setProgressInfo(getString(R.string.attribute_table_loading_objects));
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // A progress fragment is added only if none is shown, so back-to-back loads do not
                // stack dialogs.
                Fragment f = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG); 
                if (f == null)
                	ft.add(progress, ProgressInfoDialogFragment.TAG).commit();
                super.onPreExecute();
            }
            
            @Override
            protected ResultData doInBackground(Void... arg0) {
                List<AttributeTableItem> attributes;
                try {
                	// where here is the parameter, which shadows the static field, while sort is
                	// the static field; the unfiltered query runs only when both are empty,
                	// otherwise the filtered query gets where and orderBy.
                	if (where.isEmpty() && sort.isEmpty())
                		attributes = AMLDatabase.getInstance().getAttributeTableItems(getHelper(), tableName, null, start);
                	else
                		attributes = AMLDatabase.getInstance().getFilteredAttributeTableItems(getHelper(), tableName, null, start, where, orderBy);
                } catch (SQLException e) {
                    e.printStackTrace();
                    // A failed query returns null, which sends onPostExecute to its no-data
                    // branch.
                    return null;
                } catch (jsqlite.Exception e) {
                	e.printStackTrace();
                	return null;
                }
                
                final int attributeCount;
                // The count follows the same choice as the query; only where is passed, as
                // ordering does not change how many rows match.
                if (where.isEmpty() && sort.isEmpty())
                	attributeCount = AMLDatabase.getInstance().getAttributeTableItemsCount(tableName);
                else
                	attributeCount = AMLDatabase.getInstance().getFilteredAttributeTableItemsCount(tableName, where);

                ArrayList<Integer> toSummarize = new ArrayList<Integer>();
                TableGridView.TableGridColumn[] columns = null;
                // Column titles and types come from the first row, each column starting at width
                // 30; with no rows, columns stays null.
                if(attributes.size() > 0){
                    columns = new TableGridView.TableGridColumn[attributes.get(0).getColumns().size()];
                    
                    List<String> columnNames = attributes.get(0).getColumns();
                    List<LayerVectorAttributeType> attrTypes = attributes.get(0).getTypes();
                    
                    for(int i=0; i<columnNames.size(); ++i)
                        columns[i] = new TableGridView.TableGridColumn(columnNames.get(i), 30);

                    for(int i=0; i<attrTypes.size(); ++i){
                        final LayerVectorAttributeType attr = attrTypes.get(i);
                        // Photo, movie and record columns are collected by index so their values
                        // can be replaced with item counts below.
                        if( attr.equals(LayerVectorAttributeType.PHOTO) ||
                            attr.equals(LayerVectorAttributeType.MOVIE) ||
                            attr.equals(LayerVectorAttributeType.RECORD))
                                toSummarize.add(i);
                    }
                }
                
                // Multimedia columns show the number of attached items instead of the raw list
                if(toSummarize.size() > 0)
                for(int i=0; i<attributes.size(); ++i) for(final int index : toSummarize){
                    // The count is written back into the row's value list in place, so the grid
                    // shows a number instead of the serialized list.
                    final int numberOfItems = getNumberOfItems(attributes.get(i).getValues().get(index));
                    attributes.get(i).getValues().set(index, String.valueOf(numberOfItems));
                }

                return new ResultData(columns, attributes, attributeCount, start);
            }

            @Override
            protected void onPostExecute(final ResultData data){
                // Nothing touches the UI when the task was cancelled, for example from onDestroy.
                if(isCancelled() == false){
                	FragmentManager fm = getFragmentManager();
                   FragmentTransaction ft = fm.beginTransaction();
                   Fragment f = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG); 
                   if (f != null)
                	   ft.remove(f);
                   // commitAllowingStateLoss is used because the task may finish after the
                   // activity saved its state, when a plain commit would throw.
                   ft.commitAllowingStateLoss();
                    
                   // && binds tighter than ||, so rows are shown when columns exist or at least
                   // one row was counted; a null result or an empty count with no columns goes to
                   // the else branch.
                   if (data != null && (data.columns != null && data.columns.length != 0 || data.attributeCount >= 1)) {
                	   TableGridView resultsGrid = (TableGridView) findViewById(R.id.forestinfo_table);
                	   // The last visible position is read before the adapter changes so an
                	   // appended page can scroll back to it.
                	   int lasPos = resultsGrid.getLastVisiblePosition();
                	   if (sort.isEmpty()) resultsGrid.setSortIcon(-1, -1);
                	   if(data.start == 0){
                           resultsAdapter.clear();
                           resultsAdapter.setTotalCount(data.attributeCount);
                       }
                      
                   // Unfiltered, the header shows the row count; filtered, it shows the table's
                   // total and then the matched count.
                   int attributeCountAll =  AMLDatabase.getInstance().getAttributeTableItemsCount(tableName);
                   if (where.isEmpty())	textHeader.setText(getString(R.string.number_of_attributes_found_header) + String.valueOf(data.attributeCount));
                   else textHeader.setText(getString(R.string.number_of_attributes_found_header) + attributeCountAll + getString(R.string.number_of_attributes_found_count) + String.valueOf(data.attributeCount));

                   // Rows without columns get one blank placeholder column and a copy of each item
                   // holding a single empty value; filtering and header sorting are switched off
                   // for this table.
                   if (data.columns.length < 1)	{
                	   	isFilterButtonHidden = true;
                        resultsAdapter.replaceRolumns(new TableGridView.TableGridColumn[]{ new TableGridView.TableGridColumn(" ", 30)});
                     	List<AttributeTableItem> emptyAttributes = new ArrayList<AttributeTableItem>();
		            	List<String> emptyItem = new ArrayList<String>();
		            	emptyItem.add("");
                     	for (AttributeTableItem item : data.attributes) {
                     			emptyAttributes.add(new AttributeTableItem(item.getTableName(), item.getColumnId(), new ArrayList<String>(emptyItem), new ArrayList<String>(emptyItem), item.getTypes()));
                       	}	
                     	resultsAdapter.addAll(emptyAttributes);
                   }
                   else {
                	    resultsAdapter.replaceRolumns(data.columns);	
                	    resultsAdapter.addAll(data.attributes);
                   }
               		if (data.start != 0) {
                   		// After appending, the former last visible row is placed one row height
                   		// above the more button: offset = grid height - more button height - row
                   		// height.
                   		resultsGrid.setSelectionFromTop(lasPos, (int) (resultsGrid.getHeight() - getResources().getDimension(R.dimen.table_more_button_height) - getResources().getDimension(R.dimen.table_row_item_height)));
               		}
               		
               		// Every other header child is a column title; clicking it toggles the sort order
               		for (int t = 0; t < view.getChildCount(); t++) {
               			// Listeners are set again after every load, replacing those from the
               			// previous load.
               			if (t % 2 == 0) {
               				final int x = t;
               			  		view.getChildAt(t).setOnClickListener(new View.OnClickListener() {
               			  		  @Override
               			  		  public void onClick(View cl) {
               			  			  if (!isFilterButtonHidden) {
               			  				  	// The grid is emptied at once so rows in the old order
               			  				  	// are not shown while the sorted reload runs.
               			  				  	resultsAdapter.clear();
               			  				  	resultsAdapter.setTotalCount(0);
               			  				    resultsAdapter.notifyDataSetChanged();
               			  					TextView header = (TextView) view.getChildAt(x);
               			  					// The header's id is set to its child index so
               			  					// orderOption holds that index for setSortIcon and the
               			  					// saved state.
               			  					header.setId(x);
               			  					orderOption = header.getId();
               			  					resultsGrid.setSortIcon(orderOption, (sortOrderFlag % 2 == 0) ? R.drawable.sort_order_icon_down : R.drawable.sort_order_icon_up);
               			  					// The displayed title is mapped back to its column
               			  					// name and double-quoted; an even click count sorts
               			  					// ascending and an odd one descending, both
               			  					// case-insensitive. Example: the third click on any
               			  					// header has count 2 and sorts ascending.
               			  					sort = " ORDER BY \"" + getColumnNameFromName(header.getText().toString()) + "\" " + ((sortOrderFlag % 2 == 0)?  " COLLATE NOCASE " : " COLLATE NOCASE DESC ");
               			  					loadRecords(0, where, sort);
               			  					resultsGrid.refreshDrawableState();
               			  					// Incremented only after the clause is built, so the
               			  					// next click reverses the order.
               			  					sortOrderFlag++;
               			  			  	}
               			  		    } 
               			   		});
               			 	}
               			}
                   	}
                   else {
                	   
                	    List<String> columnNames;
                	    // The layer's attributes are read again; a SQLException here ends the
                	    // activity.
                	    try {
                	    	ArrayList<LayerVectorAttribute> attrs = new ArrayList<LayerVectorAttribute>(QueryHelper.getAttributesForVectorLayer(getHelper(), tableName));
                	    	columnNames = new ArrayList<String>();
                	    	
                	    	for(int i=0; i<attrs.size(); ++i){
                		    	 if(attrs.get(i).isVisible()){
                		    		 columnNames.add(attrs.get(i).getColumnName());
                		    	 }
                		    }
                		} catch (SQLException e1) {
                		    e1.printStackTrace();
                		    finish();
                		    return;
                		}
                	    // A filter that matched nothing is dropped: the clause is cleared, the
                	    // grid reloads unfiltered with the current sort, and the user is told.
                	    if (!where.isEmpty()) {
	                		   setWhere();
	               			   loadRecords(0, "", sort);
		                       Toast.makeText(getApplicationContext(), getString(R.string.attributes_not_found), Toast.LENGTH_LONG).show();
		                       filterMap = null;
		                       return;
	                   }
                	   // Without a filter, no rows or a failed query closes the activity after a
                	   // short message.
                	   if (data == null || data.attributeCount < 1) {
                		   Toast.makeText(getApplicationContext(), R.string.attribute_table_no_geometry, Toast.LENGTH_SHORT).show();
                		   finish();
                	   }
                   }
                }
                // The menu is refreshed after every load so the filter, filter-off and delete
                // items match the new state.
                invalidateOptionsMenu();
            }
        };

        // From API 11 AsyncTask.execute runs tasks one at a time, so the thread pool executor is
        // chosen to let them run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            loadRecordsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            loadRecordsTask.execute();
    }

 
    /**
     * Maps a displayed column title to its database column name; on a SQLException the empty
     * string is returned.
     */
    private String getColumnNameFromName(String name) {
    	String columnName = "";
		try {
			columnName = QueryHelper.getAttributeColumnName(getHelper(), tableName, name);
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	return columnName;
    }

    /**
     * Carries one page back to the UI thread; start echoes the requested offset so onPostExecute
     * knows whether to replace or append.
     */
    private static class ResultData{
        List<AttributeTableItem> attributes;
        int attributeCount;
        int start;
        public TableGridView.TableGridColumn[] columns;

        public ResultData(TableGridView.TableGridColumn[] columns, List<AttributeTableItem> attributes, int attributeCount, int start){
            this.columns = columns;
            this.attributes = attributes;
            this.attributeCount = attributeCount;
            this.start = start;
        }
    }

    protected void removeRecords(final String where){
        removeRecordsTask = new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected void onPreExecute() {
                ProgressInfoDialogFragment progress = new ProgressInfoDialogFragment();
                progress.setProgressInfo(getString(R.string.attribute_table_loading_objects));

                // Unlike loadRecords, the progress fragment is added without checking for one
                // already shown.
                getFragmentManager()
                        .beginTransaction()
                        .add(progress, ProgressInfoDialogFragment.TAG)
                        .commit();

                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... arg0){
                try {
                	// Attached files are removed first, while the rows matching where still exist;
                	// the hook below does nothing unless overridden.
                	removeMultimediaFiles(tableName, where);
                    AMLDatabase.getInstance().removeAttributeTableItems(tableName, where);
                } catch (SQLException e) {
                    e.printStackTrace();
                    return false;
                } catch (jsqlite.Exception e) {
                	e.printStackTrace();
                	return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean data){
                // The cleanup and reload further down run whatever Boolean the task returned, and
                // even when it was cancelled.
                if(isCancelled() == false){
                	FragmentManager fm = getFragmentManager();
                	   FragmentTransaction ft = fm.beginTransaction();
                	   Fragment f = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG); 
                	   if (f != null)
                		   ft.remove(f);
                	   ft.commitAllowingStateLoss();
                }
                
            	// Clears the filter, drops cached measurements and tiles and redraws the map so
            	// deleted objects vanish from it, then reloads the grid unfiltered with the
            	// current sort.
            	setWhere();
            	MapComponent mapComponent = MapComponent.getInstance();
            	mapComponent.clearMeasurementCache(true);
            	BitmapLruCache.getInstance().clear();
            	mapComponent.invalidateMapView();
            	loadRecords(0, "", sort);
            	}
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	removeRecordsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
        	removeRecordsTask.execute();
    }
    
    /**
     * Does nothing here; overriding classes can delete files attached to the rows that where
     * selects before those rows are removed.
     */
    protected void removeMultimediaFiles(String tableName, String where) throws SQLException, jsqlite.Exception{
    	
    }

    /**
     * Clears the static filter clause; protected so overriding classes can also reset their own
     * state.
     */
    protected void setWhere() {
    	where = "";
    }

    private int getNumberOfItems(String serializedString) {
    	// Counts ";"-separated items as separators plus one; null or blank gives 0. Example:
    	// "a.jpg;b.jpg;c.jpg" gives 3 and "x" gives 1.
    	return serializedString != null && !StringUtils.isNullOrEmpty(serializedString.trim()) ? StringUtils.countOccurrences(serializedString, ";") + 1 : 0;
	}

    protected void finishWithGotoObject(String tableName, long pkuid) {
    	try {
			Intent resultIntent = new Intent();
			// The layer is looked up by its data table name and its type converted into a goto
			// object type; the caller gets that type, the object's pkuid and the table name. A
			// SQLException finishes with the default cancelled result.
			LayerVector layerVector = getHelper().getDaoFor(LayerVector.class).queryBuilder().where().eq("data_table_name", tableName).queryForFirst();
			resultIntent.putExtra(GOTO_OBJECT_TYPE, MLasGotoObjectType.fromLayerVectorType(LayerVector.LayerVectorType.fromGeneralLayerType(layerVector.getType()).toString()).toString());
			resultIntent.putExtra(GOTO_OBJECT_PKUID, pkuid);
			resultIntent.putExtra(GOTO_OBJECT_TABLE, tableName);
			setResult(RESULT_GOTO_OBJECT_SELECTED, resultIntent);
			finish();
		} catch (SQLException e) {
			e.printStackTrace();
			finish();
		}
    }
    
    /**
     * Both entries are dispatched by their title resource, not their position, so pickItemList
     * overrides may reorder or drop them.
     */
    private static final ActionItem[] actionItemsLayer = {
    	new ActionItem(R.drawable.zoom_to_selection, R.string.attribute_table_show_gemeotry),
    	new ActionItem(R.drawable.goto_point_selected, R.string.goto_toolbar_item_title) };

    /**
     * Returns the same two actions for every row; overriding classes can choose actions per row.
     */
    protected ActionItem[] pickItemList(AttributeTableItem attribute) {
      	return actionItemsLayer;
    }

	private final AdapterView.OnItemClickListener attributeTableOnItemClickListener = new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
	    	final AttributeTableItem attribute = (AttributeTableItem)parent.getItemAtPosition(position);
	        showActionDialog(attribute, pickItemList(attribute));
	        // Clicking the highlighted row again clears the highlight; dismissing the action
	        // dialog also clears it.
	        if(resultsAdapter.getHighlightedItem() == position)
	            resultsAdapter.setHighlightedItem(-1);
	        else
	            resultsAdapter.setHighlightedItem(position);
	        resultsAdapter.notifyDataSetChanged();
	    }
	};

	protected DialogInterface.OnClickListener prepareActionClickListener(final AttributeTableItem attribute, final ActionItem[] actionItems){
        return new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int item){
	        	// item is the index into the same array the dialog adapter was built from, so it
	        	// selects the clicked action.
	        	if (actionItems[item].titleResource == R.string.attribute_table_show_gemeotry) {
	        		onResultItemClick(attribute);
	        	}
	        	else if (actionItems[item].titleResource == R.string.goto_toolbar_item_title) {
	        		finishWithGotoObject(attribute.getTableName(), attribute.getColumnId());
	        	}
	        }
	    };
	}

	private void showActionDialog(AttributeTableItem attribute, ActionItem[] actionItems){
	    AlertDialog.Builder dialog = new AlertDialog.Builder(AttributeTableActivity.this);

	    final ActionItemAdapter adapter = new ActionItemAdapter(AttributeTableActivity.this, Arrays.asList(actionItems), R.dimen.map_button_size_forced_small, null);
	        
	    dialog.setAdapter(adapter, prepareActionClickListener(attribute, actionItems));
	    AlertDialog alert = dialog.create();
	    alert.setCanceledOnTouchOutside(true);
	    // requestWindowFeature must be called before the dialog is shown.
	    alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
	        @Override
	        public void onDismiss(DialogInterface dialog) {
	            resultsAdapter.setHighlightedItem(-1);
	            resultsAdapter.notifyDataSetChanged();
	        }
	    });
	    alert.show();
	}

    /**
     * Computes the chosen object's extent, given its layer's CRS and the last map SRID, and on
     * success returns it with RESULT_ZOOM_TO_EXTENT and finishes; a null extent shows a message
     * and keeps the table open.
     */
    protected void onResultItemClick(final AttributeTableItem attribute){
        AsyncTask<AttributeTableItem, Void, MapExtent> extentQueryTask = new AsyncTask<AttributeTableItem, Void, MapExtent>() {
            @Override
            protected void onPostExecute(MapExtent result) {
            	// If the activity is already finishing, no fragment or result work is done.
            	if(!isFinishing()){
                FragmentManager fm = getFragmentManager(); 
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment f = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG); 
            	if (f != null)
                	  ft.remove(f);
                ft.commitAllowingStateLoss();
                if (isCancelled() == false && result != null) {
                	Intent resultData = new Intent();
                	resultData.putExtra("zoomExtent", result);
                	setResult(MapLayerConfigActivity.RESULT_ZOOM_TO_EXTENT, resultData);
                	finish();
                	super.onPostExecute(result);
                } else {
                	Toast.makeText(AttributeTableActivity.this, R.string.attribute_table_cannot_find_object, Toast.LENGTH_LONG).show();
                }
                }
            }

            @Override
            protected void onPreExecute() {
                ProgressInfoDialogFragment dialog = new ProgressInfoDialogFragment();
                dialog.setProgressInfo(getString(R.string.loading));
                FragmentManager fm = getFragmentManager();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                Fragment f = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG); 
            	// Any shown progress fragment is swapped for this one, so exactly one stays on
            	// screen.
            	if (f != null)
            		transaction.remove(f);
            	transaction.add(dialog, ProgressInfoDialogFragment.TAG);
                transaction.commitAllowingStateLoss();
                super.onPreExecute();
            }

            @Override
            protected MapExtent doInBackground(AttributeTableItem... params) {
                AttributeTableItem attr = params[0];
                Integer crs;
                try {
                	// A SQLException while reading the layer's CRS returns null, which leads to
                	// the cannot-find message.
                	LayerVector attributtesTable = getHelper().getDaoFor(LayerVector.class).queryBuilder().where().eq("data_table_name", attr.getTableName()).queryForFirst();
                	crs = attributtesTable.getCrs();
                	
                } catch (SQLException e) {
                	e.printStackTrace();
                	return null;
                }
                return AMLDatabase.getInstance().getGeometryExtentWithMinExtent(
                		attr.getTableName(),
                		attr.getColumnId(),
                        crs,
                        AppProperties.getInstance().getLastMapSrid());
            }
        };
            
        // Plain execute is used here, so from API 11 this task queues behind other tasks started
        // with execute.
        extentQueryTask.execute(attribute);
    }
}

/*
 * Shows the general part of a storage filter form (acquisition dates, department, section,
 * wydzielenia and control state), fills it from the hosting activity's intent extras, and returns
 * every chosen value to the caller. Department, section and wydzielenia form a cascade. Each is
 * picked from a dialog listing distinct slices of f_arodes.adress_forest, read from the database
 * at the "dbPath" extra and narrowed by the other two levels and by StorageFiltrWood's static wood
 * fields. Choosing a different higher level or clearing one resets and disables the levels below
 * it. Save puts these fields and StorageFiltrWood's values into a result intent with code 2;
 * cancel returns code 0.
 */
package pl.com.zalneren;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.jalrovia.DatePickerFragment;
import pl.com.jalrovia.R;
import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;

/**
 * Every click in the form goes through one onClick dispatch on view id, so a view registered here
 * with no matching branch there does nothing.
 */
public class StorageFiltrGeneral extends Fragment implements View.OnClickListener {
    /**
     * Static, so one pair of date views is shared by every instance; each onCreateView points them
     * at the newest layout.
     */
    static TextView tvDateFrom,tvDateTo;
    /**
     * Also static; the anonymous listeners and the save handler reach these views through the
     * fields, not through captured locals.
     */
    static  TextView tvDepartment,tvSection,tvWydzielenia,tvControl;
    Button bSave,bCancel;
    Bundle extras;
    /**
     * Option lists for the three cascade dialogs; each is rebuilt from a fresh query whenever its
     * dialog opens, but only when the extras hold "dbPath".
     */
    ArrayList<String> departmentValues,sectionValues,wydzieleniaValues;
    /**
     * The two control-state options from string resources; their order decides which index the
     * dialog preselects.
     */
    ArrayList<String> controlOptions;
    /**
     * One clear button per field; shown while the field has a value and set to GONE when the field
     * is cleared.
     */
    ImageView bClearDepartment,bClearSection,bClearWydzielenia,bClearControl,bClearDateFrom,bClearDateTo;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.storage_filtr_general, container, false);

        tvDateFrom=(TextView)view.findViewById(R.id.tvStorageFiltrAcquisitionFrom); tvDateFrom.setOnClickListener(this);
        tvDateTo=(TextView)view.findViewById(R.id.tvStorageFiltrAcquisitionTo); tvDateTo.setOnClickListener(this);
        tvDepartment=(TextView)view.findViewById(R.id.tvStorageFilterDepartment); tvDepartment.setOnClickListener(this);
        tvSection=(TextView)view.findViewById(R.id.tvStorageFilterSection); tvSection.setOnClickListener(this);
        tvWydzielenia=(TextView)view.findViewById(R.id.tvStorageFilterWydzielenia); tvWydzielenia.setOnClickListener(this);
        controlOptions = new ArrayList<>();
        controlOptions.add(getResources().getString(R.string.StorageFiltrControlOption1));
        controlOptions.add(getResources().getString(R.string.StorageFiltrControlOption2));
        tvControl=(TextView)view.findViewById(R.id.tvStorageFilterStateOfControl); tvControl.setOnClickListener(this);

        bClearDateFrom=(ImageView) view.findViewById(R.id.bClearStorageFiltrAcquisitionFrom);
        bClearDateFrom.setOnClickListener(this);
        // This check runs before the extras are applied below, so the watcher is what reveals the
        // button when the extras preset a date.
        if(!tvDateFrom.getText().toString().isEmpty()){
            bClearDateFrom.setVisibility(View.VISIBLE);
        }
        // The watcher only ever shows the button; the clear handler empties the text first, so the
        // check fails there and the button can then be hidden.
        tvDateFrom.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(!tvDateFrom.getText().toString().isEmpty()){
                    bClearDateFrom.setVisibility(View.VISIBLE);
                }
            }
        });
        bClearDateTo=(ImageView) view.findViewById(R.id.bClearStorageFiltrAcquisitionTo);
        bClearDateTo.setOnClickListener(this);
        // Registered before the extras are read below, so a preset DateTo also reveals its clear
        // button even without an initial check like DateFrom's.
        tvDateTo.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if(!tvDateTo.getText().toString().isEmpty()){
                    bClearDateTo.setVisibility(View.VISIBLE);
                }
            }
        });
        bClearDepartment=(ImageView) view.findViewById(R.id.bClearStorageFilterDepartment);
        bClearDepartment.setOnClickListener(this);
        bClearSection=(ImageView) view.findViewById(R.id.bClearStorageFilterSection);
        bClearSection.setOnClickListener(this);
        bClearWydzielenia=(ImageView) view.findViewById(R.id.bClearStorageFilterWydzielenia);
        bClearWydzielenia.setOnClickListener(this);
        bClearControl=(ImageView) view.findViewById(R.id.bClearStorageFilterStateOfControl);
        bClearControl.setOnClickListener(this);

        // The keys read here are the ones the save handler writes, so a filter passed back in
        // under the same keys reopens as it was saved; "dbPath" is also kept for the dialog
        // queries.
        extras=getActivity().getIntent().getExtras();
        if(extras.containsKey("DateFrom")){
            tvDateFrom.setText(extras.getString("DateFrom"));
        }
        if(extras.containsKey("DateTo")){
            tvDateTo.setText(extras.getString("DateTo"));
        }
        // Presetting a level enables the next level down, matching what the dialog handlers do; an
        // empty string counts as unset and leaves the level below disabled.
        if(extras.containsKey("Department")&&!extras.getString("Department").isEmpty()){
            tvDepartment.setText(extras.getString("Department"));
            tvSection.setEnabled(true);
            bClearDepartment.setVisibility(View.VISIBLE);
        }
        if(extras.containsKey("Section")&&!extras.getString("Section").isEmpty()){
            tvSection.setText(extras.getString("Section"));
            tvWydzielenia.setEnabled(true);
            bClearSection.setVisibility(View.VISIBLE);
        }
        if(extras.containsKey("Wydzielenia")&&!extras.getString("Wydzielenia").isEmpty()){
            tvWydzielenia.setText(extras.getString("Wydzielenia"));
            bClearWydzielenia.setVisibility(View.VISIBLE);
        }
        // The control value is shown as stored; the control dialog later preselects it only if it
        // equals one of controlOptions exactly.
        if(extras.containsKey("Control")&&!extras.getString("Control").isEmpty()){
            tvControl.setText(extras.getString("Control"));
            bClearControl.setVisibility(View.VISIBLE);
        }
        bSave=(Button)view.findViewById(R.id.bSaveStorageFiltrGeneral);bSave.setOnClickListener(this);
        bCancel=(Button)view.findViewById(R.id.bCancelStorageFiltrGeneral);bCancel.setOnClickListener(this);

        return view;
    }

    /**
     * Dispatches on the clicked view's id: save and cancel finish the activity, field taps open
     * pickers, and clear buttons reset fields along with their dependants.
     */
    @Override
    public void onClick(View clickedView) {

        int clickedId = clickedView.getId();

        if (clickedId == R.id.bSaveStorageFiltrGeneral) {
            // setResult hands only this intent's extras back to the activity that started this
            // one; StorageList is not launched by it.
            Intent resultIntent = new Intent(getActivity(), StorageList.class);
            resultIntent.putExtra("DateFrom", tvDateFrom.getText().toString());
            resultIntent.putExtra("DateTo", tvDateTo.getText().toString());
            resultIntent.putExtra("Department", tvDepartment.getText().toString());
            resultIntent.putExtra("Section", tvSection.getText().toString());
            resultIntent.putExtra("Wydzielenia", tvWydzielenia.getText().toString());
            resultIntent.putExtra("Control", tvControl.getText().toString());
            // The wood filter values are read straight from StorageFiltrWood's static views, so
            // one result intent carries the fields of both fragments.
            resultIntent.putExtra("Species",StorageFiltrWood.tvSpecies.getText().toString());
            resultIntent.putExtra("Assortment",StorageFiltrWood.tvAssort.getText().toString());
            resultIntent.putExtra("Article",StorageFiltrWood.tvArticle.getText().toString());
            resultIntent.putExtra("Year",StorageFiltrWood.tvSubStockYear.getText().toString());
            resultIntent.putExtra("SubStockNr",StorageFiltrWood.etNumber.getText().toString());
            // The caller must test for result code 2 to see a saved filter; cancel below returns
            // code 0 with no data.
            getActivity().setResult(2, resultIntent);
            getActivity().finish();
        } else if (clickedId == R.id.bCancelStorageFiltrGeneral) {
            getActivity().setResult(0, null);
            getActivity().finish();
        }else if (clickedId == R.id.tvStorageFiltrAcquisitionFrom){
            // Both date fields go through this same picker flow and differ only in the view passed
            // to DatePickerFragment.
            DialogFragment dateFragment = new DatePickerFragment(clickedView);
            dateFragment.show(getFragmentManager(), "DatePicker");}
        else if (clickedId == R.id.tvStorageFiltrAcquisitionTo){
            DialogFragment dateFragment = new DatePickerFragment(clickedView);
            dateFragment.show(getFragmentManager(), "DatePicker");}
        else if (clickedId == R.id.tvStorageFilterStateOfControl){

            // indexOf returns -1 when the current text matches no option, so an empty field opens
            // the dialog with nothing checked.
            final ArrayAdapter<String> control=new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_single_choice,controlOptions);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvStorageFilterStateOfControl))
                    .setSingleChoiceItems(control,controlOptions.indexOf(tvControl.getText().toString()),null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel),null)
                    .create();
            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            // Replacing the list's item click listener makes one tap apply the choice and close
            // the dialog, so no OK button is needed.
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    tvControl.setText(control.getItem(position));
                    bClearControl.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (clickedId == R.id.bClearStorageFiltrAcquisitionFrom) {
            // The text is emptied before the button is hidden so the TextWatcher, which fires on
            // this change, does not show the button again.
            tvDateFrom.setText("");
            bClearDateFrom.setVisibility(View.GONE);
        } else if (clickedId == R.id.bClearStorageFiltrAcquisitionTo) {
            tvDateTo.setText("");
            bClearDateTo.setVisibility(View.GONE);
        } else if (clickedId == R.id.bClearStorageFilterStateOfControl) {
            tvControl.setText("");
            bClearControl.setVisibility(View.GONE);
        } else if (clickedId == R.id.bClearStorageFilterDepartment) {
            // Clearing the department also clears and disables section and wydzielenia, because
            // their lists are drawn under the chosen department.
            tvDepartment.setText("");
            bClearDepartment.setVisibility(View.GONE);
            tvSection.setText("");
            bClearSection.setVisibility(View.GONE);
            tvSection.setEnabled(false);
            tvWydzielenia.setText("");
            bClearWydzielenia.setVisibility(View.GONE);
            tvWydzielenia.setEnabled(false);
        } else if (clickedId == R.id.bClearStorageFilterSection) {
            // Clearing the section keeps the department but resets and disables wydzielenia.
            tvSection.setText("");
            bClearSection.setVisibility(View.GONE);
            tvWydzielenia.setText("");
            bClearWydzielenia.setVisibility(View.GONE);
            tvWydzielenia.setEnabled(false);
        } else if (clickedId == R.id.bClearStorageFilterWydzielenia) {
            tvWydzielenia.setText("");
            bClearWydzielenia.setVisibility(View.GONE);
        } else if (clickedId == R.id.tvStorageFilterDepartment) {
            // Without "dbPath" no query runs, and the dialog uses whatever departmentValues
            // already holds.
            if(extras.containsKey("dbPath")){
                try {
                    // A helper is opened for each click and closed once the rows are copied out.
                    DatabaseOpenHelper dbo = new DatabaseOpenHelper(extras.getString("dbPath"), 17);
                    Dao<CWoodPos, Integer> dao = dbo.getDao(CWoodPos.class);
                    // filter values are bound as query parameters
                    List<String> queryArgs = new ArrayList<>();
                    // Selects distinct characters 1 to 10 of adress_forest (SQLite substr counts
                    // from 1) over wood positions with stock_qty above zero; an arode row matches
                    // through either the head's arodes_int_num or the measure's object_ref.
                    String query="SELECT DISTINCT substr(f_arodes.adress_forest,1,10) FROM c_wood_head JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr" +
                            " JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos" +
                            " JOIN f_arodes ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num OR f_arodes.arodes_int_num=f_object_measures.object_ref" +
                            " WHERE stock_qty > 0 ";
                    // Each optional filter appends one "?" and adds its argument in the same step,
                    // so placeholders and queryArgs stay aligned; for example, section "000123"
                    // with species "A1" gives two placeholders and args ["000123","A1"].
                    if(!tvSection.getText().toString().isEmpty()){
                        query=query+" AND substr(adress_forest,12,6) =?";
                        queryArgs.add(tvSection.getText().toString());
                    }
                    if(!tvWydzielenia.getText().toString().isEmpty()){
                        query=query+" AND substr(adress_forest,19,7) =?";
                        queryArgs.add(tvWydzielenia.getText().toString());
                    }

                    // The wood filters come from StorageFiltrWood, so only departments with stock
                    // matching those filters are offered.
                    if (!StorageFiltrWood.tvSpecies.getText().toString().isEmpty()) {
                        query=query+" AND species_cd=?";
                        queryArgs.add(StorageFiltrWood.tvSpecies.getText().toString());
                    }
                    if (!StorageFiltrWood.tvAssort.getText().toString().isEmpty()) {
                        query=query+" AND assort_cd=?";
                        queryArgs.add(StorageFiltrWood.tvAssort.getText().toString());
                    }
                    if (!StorageFiltrWood.tvArticle.getText().toString().isEmpty()) {
                        query=query+" AND art_nr=?";
                        queryArgs.add(StorageFiltrWood.tvArticle.getText().toString());
                    }
                    // Appending "%" to a LIKE pattern makes this a prefix match: year text "21"
                    // matches any sub_stock_nr that starts with "21".
                    if (!StorageFiltrWood.tvSubStockYear.getText().toString().isEmpty()) {
                        query=query+" AND sub_stock_nr LIKE ?";
                        queryArgs.add(StorageFiltrWood.tvSubStockYear.getText().toString()+"%");
                    }
                    query=query+" ORDER BY substr(f_arodes.adress_forest,1,10)";

                    // queryRaw returns each row as a String[]; with one selected column, s[0]
                    // holds the value.
                    List<String[]> departments =dao.queryRaw(query, queryArgs.toArray(new String[0])).getResults();

                    departmentValues = new ArrayList<>();
                    for (String[] s: departments ) {
                        departmentValues.add(s[0]);
                    }
                    // getResults has already read every row into the list, so the helper can be
                    // closed before the dialog is built.
                    dbo.close();

                } catch (SQLException e) {
                    // A query failure becomes an unchecked exception and stops the app instead of
                    // showing an empty list.
                    throw new RuntimeException("Database query error", e);
                }
            }
            final ArrayAdapter<String> department=new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_single_choice,departmentValues);
            // Preselects the current department's row; an index of -1 (no match) leaves nothing
            // checked.
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvStorageFilterDepartment))
                    .setSingleChoiceItems(department,departmentValues.indexOf(tvDepartment.getText().toString()),null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel),null)
                    .create();
            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Compares the tapped row with the current department's index. Picking a
                    // different one (current at 0, tap 1) clears and disables section and
                    // wydzielenia, which were chosen under the old department. Picking the same
                    // one again keeps them.
                    if(departmentValues.indexOf(tvDepartment.getText().toString())!=position) {
                        tvSection.setText("");
                        tvSection.setEnabled(false);
                        bClearSection.setVisibility(View.GONE);
                        tvWydzielenia.setText("");
                        tvWydzielenia.setEnabled(false);
                        bClearWydzielenia.setVisibility(View.GONE);
                    }
                    tvDepartment.setText(department.getItem(position));
                    // The section field is enabled after every pick, including when the same
                    // department is picked again.
                    tvSection.setEnabled(true);
                    bClearDepartment.setVisibility(View.VISIBLE);

                    dialog.dismiss();
                }
            });
            dialog.show();

        } else if (clickedId == R.id.tvStorageFilterSection) {
            if(extras.containsKey("dbPath")){
                try {
                    DatabaseOpenHelper dbo = new DatabaseOpenHelper(extras.getString("dbPath"),17);
                    Dao<CWoodPos,Integer> dao = dbo.getDao(CWoodPos.class);
                    List<String> queryArgs = new ArrayList<>();
                    // Uses the same joins as the department query but selects characters 12 to 17
                    // of adress_forest, filtered by department and wydzielenia instead of by
                    // section.
                    String query="SELECT DISTINCT substr(f_arodes.adress_forest,12,6) FROM c_wood_head JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr" +
                            " JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos" +
                            " JOIN f_arodes ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num OR f_arodes.arodes_int_num=f_object_measures.object_ref" +
                            " WHERE stock_qty > 0";
                    if(!tvDepartment.getText().toString().isEmpty()){
                        query=query+" AND substr(adress_forest,1,10) =?";
                        queryArgs.add(tvDepartment.getText().toString());
                    }
                    if(!tvWydzielenia.getText().toString().isEmpty()){
                        query=query+" AND substr(adress_forest,19,7) =?";
                        queryArgs.add(tvWydzielenia.getText().toString());
                    }
                    if (!StorageFiltrWood.tvSpecies.getText().toString().isEmpty()) {
                        query=query+" AND species_cd=?";
                        queryArgs.add(StorageFiltrWood.tvSpecies.getText().toString());
                    }
                    if (!StorageFiltrWood.tvAssort.getText().toString().isEmpty()) {
                        query=query+" AND assort_cd=?";
                        queryArgs.add(StorageFiltrWood.tvAssort.getText().toString());
                    }
                    if (!StorageFiltrWood.tvArticle.getText().toString().isEmpty()) {
                        query=query+" AND art_nr=?";
                        queryArgs.add(StorageFiltrWood.tvArticle.getText().toString());
                    }
                    if (!StorageFiltrWood.tvSubStockYear.getText().toString().isEmpty()) {
                        query=query+" AND sub_stock_nr LIKE ?";
                        queryArgs.add(StorageFiltrWood.tvSubStockYear.getText().toString()+"%");
                    }
                    // Multiplying by 1 makes SQLite compare the slices as numbers, so "9" sorts
                    // before "10" instead of after it as text order would.
                    query=query+" ORDER BY substr(f_arodes.adress_forest,12,6)*1";
                    List<String []> section =dao.queryRaw(query, queryArgs.toArray(new String[0])).getResults();

                    sectionValues = new ArrayList<>();
                    for (String [] s:section) {
                        sectionValues.add(s[0]);
                    }
                    dbo.close();

                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }
            final ArrayAdapter<String> section=new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_single_choice,sectionValues);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvStorageFilterSection))
                    .setSingleChoiceItems(section,sectionValues.indexOf(tvSection.getText().toString()),null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel),null)
                    .create();
            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a different section resets and disables wydzielenia; picking the
                    // same section again keeps it.
                    if(sectionValues.indexOf(tvSection.getText().toString())!=position) {
                        tvWydzielenia.setText("");
                        tvWydzielenia.setEnabled(false);
                        bClearWydzielenia.setVisibility(View.GONE);
                    }
                    // Enabling wydzielenia here is the only way, besides extras, that the last
                    // level becomes selectable.
                    tvSection.setText(section.getItem(position));
                    tvWydzielenia.setEnabled(true);
                    bClearSection.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }
            });
            dialog.show();

        } else if (clickedId == R.id.tvStorageFilterWydzielenia) {
            if(extras.containsKey("dbPath")){
                try {
                    DatabaseOpenHelper dbo = new DatabaseOpenHelper(extras.getString("dbPath"),17);
                    Dao<CWoodPos,Integer> dao = dbo.getDao(CWoodPos.class);

                    List<String> queryArgs = new ArrayList<>();
                    // Selects characters 19 to 25 of adress_forest, narrowed by department and
                    // section together with the wood filters.
                    String query="SELECT DISTINCT substr(f_arodes.adress_forest,19,7) FROM c_wood_head JOIN c_wood_pos ON c_wood_head.stock_nr=c_wood_pos.stock_nr" +
                            " JOIN f_object_measures ON c_wood_head.plan_pos=f_object_measures.plan_pos" +
                            " JOIN f_arodes ON f_arodes.arodes_int_num=c_wood_head.arodes_int_num OR f_arodes.arodes_int_num=f_object_measures.object_ref" +
                            " WHERE stock_qty > 0";
                    if(!tvDepartment.getText().toString().isEmpty()){
                        query=query+" AND substr(adress_forest,1,10) =?";
                        queryArgs.add(tvDepartment.getText().toString());
                    }
                    if(!tvSection.getText().toString().isEmpty()){
                        query=query+" AND substr(adress_forest,12,6) =?";
                        queryArgs.add(tvSection.getText().toString());
                    }
                    if (!StorageFiltrWood.tvSpecies.getText().toString().isEmpty()) {
                        query=query+" AND species_cd=?";
                        queryArgs.add(StorageFiltrWood.tvSpecies.getText().toString());
                    }
                    if (!StorageFiltrWood.tvAssort.getText().toString().isEmpty()) {
                        query=query+" AND assort_cd=?";
                        queryArgs.add(StorageFiltrWood.tvAssort.getText().toString());
                    }
                    if (!StorageFiltrWood.tvArticle.getText().toString().isEmpty()) {
                        query=query+" AND art_nr=?";
                        queryArgs.add(StorageFiltrWood.tvArticle.getText().toString());
                    }
                    if (!StorageFiltrWood.tvSubStockYear.getText().toString().isEmpty()) {
                        query=query+" AND sub_stock_nr LIKE ?";
                        queryArgs.add(StorageFiltrWood.tvSubStockYear.getText().toString()+"%");
                    }
                    // Sorted as text, unlike sections, which are sorted by number.
                    query=query+" ORDER BY substr(f_arodes.adress_forest,19,7)";
                    List<String []>wydzielenia =dao.queryRaw(query, queryArgs.toArray(new String[0])).getResults();

                    wydzieleniaValues = new ArrayList<>();
                    for (String [] s:wydzielenia) {
                        wydzieleniaValues.add(s[0]);
                    }
                    dbo.close();

                } catch (SQLException e) {
                    throw new RuntimeException("Database query error", e);
                }
            }
            final ArrayAdapter<String> wydzielenia=new ArrayAdapter<>(getActivity(),android.R.layout.simple_list_item_single_choice,wydzieleniaValues);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvStorageFilterWydzielenia))
                    .setSingleChoiceItems(wydzielenia,wydzieleniaValues.indexOf(tvWydzielenia.getText().toString()),null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel),null)
                    .create();
            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Wydzielenia is the last level of the cascade, so a pick here resets nothing
                    // else.
                    tvWydzielenia.setText(wydzielenia.getItem(position));
                    bClearWydzielenia.setVisibility(View.VISIBLE);
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
}

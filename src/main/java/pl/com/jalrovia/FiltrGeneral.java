/*
 * Builds the general tab of the notes filter as a Fragment that edits text-view fields and returns
 * them as an activity result. onCreateView reads note types, statuses and address strings from
 * NotesDatabase once, wires every view to the single onClick dispatcher, and prefills fields from
 * the hosting activity's intent extras. Department, section and wydzielenia form a cascade cut
 * from fixed character ranges of each address string, and a child field is enabled only once its
 * parent has a value. On save, the values are packed into a result intent, together with values
 * read from static fields of FiltrPlan and FiltrWood, and the activity finishes.
 */
package pl.com.jalrovia;

import android.app.Activity;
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
import android.widget.Toast;

import java.util.ArrayList;

public class FiltrGeneral extends Fragment implements View.OnClickListener {
    
    /**
     * Static, so these references are shared by every instance of the class and are overwritten
     * each time onCreateView runs; they point at the views of the most recently created layout.
     */
    static TextView tvDateFrom, tvDateTo, tvFilterDepartment, tvFilterSection, tvFilterWydzielenia, tvFilterNotetype,
            tvFilterNoteStatus, tvFilterRecommendation;
    Button bSave, bCancel;
    ImageView bClearDateFrom, bClearDateTo, bClearDepartment, bClearSection, bClearWydzielenia, bClearNoteType, bClearNoteStatus,
            bClearRecommendation;
    /**
     * Opened and closed within onCreateView; the lists below are copies taken at that moment, so
     * database changes made while the screen is open are not seen.
     */
    NotesDatabase db;
    ArrayList<String> noteType;
    ArrayList<StatusItem> statusValues;
    /**
     * Each entry is sliced by position: chars 0–9 give the department, 11–16 the section and 18–24
     * the wydzielenia, so indices 10 and 17 are never read.
     */
    ArrayList<String> addresValues;
    /**
     * Filled with exactly two resource strings in onCreateView and offered as the only choices in
     * the recommendation dialog.
     */
    ArrayList<String> recomendationOptions;
    ArrayList<NoteItem> noteList;
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        
        //inflate layout for this fragment
        View view = inflater.inflate(R.layout.filtr_general, container, false);
        
        // get objects from layout
        tvDateFrom = (TextView) view.findViewById(R.id.tvFiltrControlDateFrom);
        tvDateFrom.setOnClickListener(this);
        tvDateTo = (TextView) view.findViewById(R.id.tvFiltrControlDateTo);
        tvDateTo.setOnClickListener(this);
        tvFilterDepartment = (TextView) view.findViewById(R.id.tvFilterDepartment);
        tvFilterDepartment.setOnClickListener(this);
        tvFilterSection = (TextView) view.findViewById(R.id.tvFilterSection);
        tvFilterSection.setOnClickListener(this);
        tvFilterWydzielenia = (TextView) view.findViewById(R.id.tvFilterWydzielenia);
        tvFilterWydzielenia.setOnClickListener(this);
        
        // Loads all lookup data up front so the picker dialogs in onClick can build their lists
        // without touching the database again.
        db = new NotesDatabase(getActivity());
        db.open();
        noteType = new ArrayList<>(db.getNotesTypes());
        statusValues = new ArrayList<>(db.getStatus());
        addresValues = new ArrayList<>(db.getAddress());
        db.close();
        
        tvFilterNotetype = (TextView) view.findViewById(R.id.tvFilterNotetype);
        tvFilterNotetype.setOnClickListener(this);
        
        tvFilterNoteStatus = (TextView) view.findViewById(R.id.tvFilterNoteStatus);
        tvFilterNoteStatus.setOnClickListener(this);
        
        recomendationOptions = new ArrayList<>();
        recomendationOptions.add(getResources().getString(R.string.FiltrZalecenieOption1));
        recomendationOptions.add(getResources().getString(R.string.FiltrZalecenieOption2));
        
        tvFilterRecommendation = (TextView) view.findViewById(R.id.tvFilterRecommendation);
        tvFilterRecommendation.setOnClickListener(this);
        
        bSave = (Button) view.findViewById(R.id.bSaveFiltrGeneral);
        bSave.setOnClickListener(this);
        
        bCancel = (Button) view.findViewById(R.id.bCancelFiltrGeneral);
        bCancel.setOnClickListener(this);
        
        bClearDateFrom = (ImageView) view.findViewById(R.id.bClearFiltrControlDateFrom);
        bClearDateFrom.setOnClickListener(this);
        // At this point the date text comes only from the layout or restored state; the intent
        // prefill further down reaches this button through the watcher instead.
        if (!tvDateFrom.getText().toString().isEmpty())
            bClearDateFrom.setVisibility(View.VISIBLE);
        
        // Must be registered before the intent extras are applied below, because the date branches
        // there set text but never touch the clear button; the watcher is what makes it visible.
        // It only shows the button; hiding happens in the clear-button branch of onClick.
        tvDateFrom.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                if (!tvDateFrom.getText().toString().isEmpty())
                    bClearDateFrom.setVisibility(View.VISIBLE);
            }
        });
        
        bClearDateTo = (ImageView) view.findViewById(R.id.bClearFiltrControlDateTo);
        bClearDateTo.setOnClickListener(this);
        
        // Same role as the DateFrom watcher: it must exist before the DateTo extra is applied so a
        // prefilled end date also shows its clear button.
        tvDateTo.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                if (!tvDateTo.getText().toString().isEmpty())
                    bClearDateTo.setVisibility(View.VISIBLE);
            }
        });
        
        bClearDepartment = (ImageView) view.findViewById(R.id.bClearFilterDepartment);
        bClearDepartment.setOnClickListener(this);
        
        bClearSection = (ImageView) view.findViewById(R.id.bClearFilterSection);
        bClearSection.setOnClickListener(this);
        
        bClearWydzielenia = (ImageView) view.findViewById(R.id.bClearFilterWydzielenia);
        bClearWydzielenia.setOnClickListener(this);
        
        bClearNoteType = (ImageView) view.findViewById(R.id.bClearFilterNotetype);
        bClearNoteType.setOnClickListener(this);
        
        bClearNoteStatus = (ImageView) view.findViewById(R.id.bClearFilterNoteStatus);
        bClearNoteStatus.setOnClickListener(this);
        
        bClearRecommendation = (ImageView) view.findViewById(R.id.bClearFilterRecommendation);
        bClearRecommendation.setOnClickListener(this);
        
        //get extra from activity
        Intent intent = getActivity().getIntent();
        // The keys read here are the same ones written by the save branch of onClick, so a filter
        // result can be fed back in to restore the form.
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Dates are applied even when the extra is an empty string, unlike the fields below;
            // an empty value leaves the watcher's clear button hidden.
            if (bundle.containsKey("DateFrom")) {
                tvDateFrom.setText(bundle.getString("DateFrom"));
            }
            if (bundle.containsKey("DateTo")) {
                tvDateTo.setText(bundle.getString("DateTo"));
            }
            // Only a non-empty department is applied, and only then is the section field enabled;
            // with no department the section field keeps its layout state.
            if (bundle.containsKey("Department") && !bundle.getString("Department").isEmpty()) {
                tvFilterDepartment.setText(bundle.getString("Department"));
                bClearDepartment.setVisibility(View.VISIBLE);
                tvFilterSection.setEnabled(true);
            }
            // Wydzielenia becomes selectable only through a non-empty section, mirroring the
            // department-to-section rule above.
            if (bundle.containsKey("Section") && !bundle.getString("Section").isEmpty()) {
                tvFilterSection.setText(bundle.getString("Section"));
                bClearSection.setVisibility(View.VISIBLE);
                tvFilterWydzielenia.setEnabled(true);
            }
            if (bundle.containsKey("Wydzielenia") && !bundle.getString("Wydzielenia").isEmpty()) {
                tvFilterWydzielenia.setText(bundle.getString("Wydzielenia"));
                bClearWydzielenia.setVisibility(View.VISIBLE);
            }
            if (bundle.containsKey("NoteType") && !bundle.getString("NoteType").isEmpty()) {
                tvFilterNotetype.setText(bundle.getString("NoteType"));
                bClearNoteType.setVisibility(View.VISIBLE);
            }
            
            if (bundle.containsKey("Status") && !bundle.getString("Status").isEmpty()) {
                tvFilterNoteStatus.setText(bundle.getString("Status"));
                bClearNoteStatus.setVisibility(View.VISIBLE);
            }
            
            if (bundle.containsKey("Recommendation") && !bundle.getString("Recommendation").isEmpty()) {
                tvFilterRecommendation.setText(bundle.getString("Recommendation"));
                bClearRecommendation.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }
    
    @Override
    public void onResume() {
        
        // Re-derives clear-button visibility and the enabled state of child fields from the
        // current texts each time the fragment resumes. It only turns things on; clearing and
        // disabling are done by the clear branches and the department/section pickers in onClick.
        String department = tvFilterDepartment.getText().toString();
        
        if (!department.isEmpty()) {
            bClearDepartment.setVisibility(View.VISIBLE);
            tvFilterSection.setEnabled(true);
        }
        
        String section = tvFilterSection.getText().toString();
        
        if (!section.isEmpty()) {
            bClearSection.setVisibility(View.VISIBLE);
            tvFilterWydzielenia.setEnabled(true);
        }
        
        String wydzielenia = tvFilterWydzielenia.getText().toString();
        
        if (!wydzielenia.isEmpty())
            bClearWydzielenia.setVisibility(View.VISIBLE);
        
        super.onResume();
    }
    
    @Override
    public void onClick(View v) {
        // Every clickable view in this fragment routes here, and the branch is chosen by view id;
        // an id matching no branch is ignored.
        final int i = v.getId();
        if (i == R.id.tvFilterNotetype) {
            // The builder's own item listener is null; the item-click listener set on the dialog's
            // list view after create() replaces it so a single tap writes the value and dismisses.
            final ArrayAdapter<String> rangeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, noteType);
            
            final AlertDialog range = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvFilterTemplatesRange))
                    .setSingleChoiceItems(rangeAdapter, noteType.indexOf(tvFilterNotetype.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();
            
            range.getListView().getCheckedItemIds();
            range.getListView().setItemsCanFocus(true);
            range.getListView().
                    setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                               @Override
                                               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                   tvFilterNotetype.setText(rangeAdapter.getItem(position));
                                                   bClearNoteType.setVisibility(View.VISIBLE);
                                                   range.dismiss();
                                               }
                                           }
                    );
            range.show();
        } else if (i == R.id.tvFilterNoteStatus) {
            // ArrayAdapter renders each StatusItem with its toString, while a pick writes
            // getStatusText into the field.
            final ArrayAdapter<StatusItem> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, statusValues);
            
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvStatus))
                    .setSingleChoiceItems(adapter, statusValues.indexOf(tvFilterNoteStatus.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();
            
            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            dialog.getListView().
                    setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                               @Override
                                               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                   // The field holds the status text, not the
                                                   // StatusItem, so the value saved later is that text.
                                                   tvFilterNoteStatus.setText(adapter.getItem(position).getStatusText());
                                                   bClearNoteStatus.setVisibility(View.VISIBLE);
                                                   dialog.dismiss();
                                               }
                                           }
                    );
            dialog.show();
        } else if (i == R.id.tvFilterDepartment) {
            // Builds the distinct departments in first-seen order from the first 10 characters of
            // each address. For example, three addresses whose first 10 characters give A, B, A
            // yield the list [A, B]. An address shorter than 10 characters makes substring throw
            // StringIndexOutOfBoundsException.
            final ArrayList<String> departmentValues = new ArrayList<>();
            for (String string : addresValues)
                if (!departmentValues.contains(string.substring(0, 10)))
                    departmentValues.add(string.substring(0, 10));
            final ArrayAdapter<String> departmentAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, departmentValues);
            
            final AlertDialog department = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvFilterDepartment))
                    .setSingleChoiceItems(departmentAdapter, departmentValues.indexOf(tvFilterDepartment.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();
            
            department.getListView().getCheckedItemIds();
            department.getListView().setItemsCanFocus(true);
            department.getListView().
                    setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                               @Override
                                               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                   // Child fields are wiped only when the picked row
                                                   // differs from the current department; when the
                                                   // field was empty indexOf gives -1, so any pick
                                                   // wipes them, and re-picking the same department
                                                   // keeps them.
                                                   if (departmentValues.indexOf(tvFilterDepartment.getText().toString()) != position) {
                                                       tvFilterSection.setText("");
                                                       tvFilterSection.setEnabled(false);
                                                       bClearSection.setVisibility(View.GONE);
                                                       tvFilterWydzielenia.setText("");
                                                       tvFilterWydzielenia.setEnabled(false);
                                                       bClearWydzielenia.setVisibility(View.GONE);
                                                   }
                                                   tvFilterDepartment.setText(departmentAdapter.getItem(position).toString());
                                                   // Enabled after any pick, including one that wiped
                                                   // the section above, so a new section can then be
                                                   // chosen.
                                                   tvFilterSection.setEnabled(true);
                                                   bClearDepartment.setVisibility(View.VISIBLE);
                                                   department.dismiss();
                                               }
                                           }
                    );
            department.show();
        } else if (i == R.id.tvFilterSection) {
            final ArrayList<String> sectionValues = new ArrayList<>();
            // Section candidates are limited to addresses whose department prefix appears in the
            // chosen department text; an empty department matches no 10-character prefix and gives
            // an empty list.
            String selectedDepartment = tvFilterDepartment.getText().toString();
            
            for (String string : addresValues) {
                // Reads characters 11–16, so each address must be at least 17 characters long or
                // substring throws when this dialog opens.
                if (selectedDepartment.contains(string.substring(0, 10)) && !sectionValues.contains(string.substring(11, 17))) {
                    sectionValues.add(string.substring(11, 17));
                }
            }
            final ArrayAdapter<String> sectionAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, sectionValues);
            
            final AlertDialog section = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvFilterSection))
                    .setSingleChoiceItems(sectionAdapter, sectionValues.indexOf(tvFilterSection.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();
            
            section.getListView().getCheckedItemIds();
            section.getListView().setItemsCanFocus(true);
            section.getListView().
                    setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                               @Override
                                               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                   // Only a changed section clears wydzielenia,
                                                   // following the same -1-on-empty logic as the
                                                   // department picker.
                                                   if (sectionValues.indexOf(tvFilterSection.getText().toString()) != position) {
                                                       tvFilterWydzielenia.setText("");
                                                       tvFilterWydzielenia.setEnabled(false);
                                                       bClearWydzielenia.setVisibility(View.GONE);
                                                   }
                                                   tvFilterSection.setText(sectionAdapter.getItem(position).toString());
                                                   // Unlocks the last level of the cascade once a
                                                   // section is set.
                                                   tvFilterWydzielenia.setEnabled(true);
                                                   bClearSection.setVisibility(View.VISIBLE);
                                                   section.dismiss();
                                               }
                                           }
                    );
            section.show();
        } else if (i == R.id.tvFilterWydzielenia) {
            final ArrayList<String> wydzieleniaValues = new ArrayList<>();
            // Filters on both parent values, so the wydzielenia list holds only entries under the
            // chosen department and section.
            String selectedDepartmentValue = tvFilterDepartment.getText().toString();
            String selectedSection = tvFilterSection.getText().toString();
            for (String string : addresValues) {
                // Characters 18–24 are read, so every address must be at least 25 characters long
                // or opening this dialog throws StringIndexOutOfBoundsException.
                if (selectedDepartmentValue.contains(string.substring(0, 10)) && selectedSection.contains(string.substring(11, 17)) && !wydzieleniaValues.contains(string.substring(18, 25))) {
                    wydzieleniaValues.add(string.substring(18, 25));
                }
            }
            final ArrayAdapter<String> wydzieleniaAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, wydzieleniaValues);
            
            final AlertDialog wydzielenia = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvFilterSection))
                    .setSingleChoiceItems(wydzieleniaAdapter, wydzieleniaValues.indexOf(tvFilterWydzielenia.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();
            
            wydzielenia.getListView().getCheckedItemIds();
            wydzielenia.getListView().setItemsCanFocus(true);
            wydzielenia.getListView().
                    setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                               @Override
                                               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                   // Unlike the two parent pickers, nothing depends on
                                                   // this value, so nothing is cleared here.
                                                   tvFilterWydzielenia.setText(wydzieleniaAdapter.getItem(position).toString());
                                                   bClearWydzielenia.setVisibility(View.VISIBLE);
                                                   wydzielenia.dismiss();
                                               }
                                           }
                    );
            wydzielenia.show();
        } else if (i == R.id.tvFiltrControlDateFrom) {
            // DatePickerFragment is handed the tapped TextView; the text it sets there fires the
            // date watcher that shows the clear button.
            DialogFragment newFragment = new DatePickerFragment(v);
            newFragment.show(getFragmentManager(), "DatePicker");
        } else if (i == R.id.tvFiltrControlDateTo) {
            // Same tag as the from-date picker; each tap creates a new fragment bound to its own
            // view.
            DialogFragment newToFragment = new DatePickerFragment(v);
            newToFragment.show(getFragmentManager(), "DatePicker");
        } else if (i == R.id.tvFilterRecommendation) {
            // The two recommendation options come from resources, so the preselection below
            // matches only text equal to one of those strings.
            final ArrayAdapter<String> headerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, recomendationOptions);
            
            final AlertDialog header = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvFilterRecommendation))
                    .setSingleChoiceItems(headerAdapter, recomendationOptions.indexOf(tvFilterRecommendation.getText().toString()), null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();
            
            header.getListView().getCheckedItemIds();
            header.getListView().setItemsCanFocus(true);
            header.getListView().
                    setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                               @Override
                                               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                   tvFilterRecommendation.setText(headerAdapter.getItem(position));
                                                   bClearRecommendation.setVisibility(View.VISIBLE);
                                                   header.dismiss();
                                               }
                                           }
                    );
            header.show();
        } else if (i == R.id.bSaveFiltrGeneral) {
            
            // Uses String.compareTo, which compares character by character, so this matches
            // chronological order only when the date text puts its most significant part first and
            // has fixed width. When either date is empty the check is skipped and an open-ended
            // range is saved.
            if ((tvDateFrom.getText().toString().compareTo(tvDateTo.getText().toString()) > 0)
                    && (!tvDateFrom.getText().toString().isEmpty() && !tvDateTo.getText().toString().isEmpty())) {
                Toast.makeText(getActivity(), getResources().getString(R.string.messageDateFromGreaterThenDateTo), Toast.LENGTH_LONG).show();
            } else {
                // Every field is sent, including empty strings, so the receiver gets each key
                // whether or not it was set.
                Intent intentSave = new Intent(getActivity(), AllNotes.class);
                intentSave.putExtra("DateFrom", tvDateFrom.getText().toString());
                intentSave.putExtra("DateTo", tvDateTo.getText().toString());
                intentSave.putExtra("Department", tvFilterDepartment.getText().toString());
                intentSave.putExtra("Section", tvFilterSection.getText().toString());
                intentSave.putExtra("Wydzielenia", tvFilterWydzielenia.getText().toString());
                intentSave.putExtra("Status", tvFilterNoteStatus.getText().toString());
                intentSave.putExtra("NoteType", tvFilterNotetype.getText().toString());
                intentSave.putExtra("Recommendation", tvFilterRecommendation.getText().toString());
                // These values come from static views of the other filter tabs; FiltrPlan fields
                // are read directly, while the FiltrWood fields fall back to an empty string when
                // their view is null.
                intentSave.putExtra("PlanYear", FiltrPlan.planYear.getText().toString());
                intentSave.putExtra("PlanType", FiltrPlan.planType.getText().toString());
                intentSave.putExtra("Plan", FiltrPlan.plan.getText().toString());
                intentSave.putExtra("ROD", FiltrWood.etROD == null ? "" : FiltrWood.etROD.getText().toString());
                intentSave.putExtra("WOD", FiltrWood.etWOD == null ? "" : FiltrWood.etWOD.getText().toString());
                intentSave.putExtra("Diaeter", FiltrWood.tvDiaeter == null ? "" : FiltrWood.tvDiaeter.getText().toString());
                intentSave.putExtra("Number", FiltrWood.etNumber == null ? "" : FiltrWood.etNumber.getText().toString());
                // Result code 2 is used instead of RESULT_OK (-1), so the caller has to compare
                // against 2 to read this filter.
                getActivity().setResult(2, intentSave);
                getActivity().finish();
            }
        } else if (i == R.id.bCancelFiltrGeneral) {
            // No data intent is returned, so the caller receives only the cancelled code.
            getActivity().setResult(Activity.RESULT_CANCELED, null);
            getActivity().finish();
        } else if (i == R.id.bClearFiltrControlDateFrom) {
            // Clearing the text does not hide the button through the watcher, which only ever
            // shows it, so the button is hidden here explicitly.
            tvDateFrom.setText("");
            bClearDateFrom.setVisibility(View.GONE);
        } else if (i == R.id.bClearFiltrControlDateTo) {
            tvDateTo.setText("");
            bClearDateTo.setVisibility(View.GONE);
        } else if (i == R.id.bClearFilterDepartment) {
            // Clearing the department cascades down: section and wydzielenia are emptied, disabled
            // and their clear buttons hidden, so no child value outlives its parent.
            tvFilterDepartment.setText("");
            bClearDepartment.setVisibility(View.GONE);
            tvFilterSection.setText("");
            tvFilterSection.setEnabled(false);
            bClearSection.setVisibility(View.GONE);
            tvFilterWydzielenia.setText("");
            tvFilterWydzielenia.setEnabled(false);
            bClearWydzielenia.setVisibility(View.GONE);
        } else if (i == R.id.bClearFilterSection) {
            // The section field stays enabled because its department is still set; only
            // wydzielenia, which depends on it, is emptied and disabled.
            tvFilterSection.setText("");
            bClearSection.setVisibility(View.GONE);
            tvFilterWydzielenia.setText("");
            tvFilterWydzielenia.setEnabled(false);
            bClearWydzielenia.setVisibility(View.GONE);
        } else if (i == R.id.bClearFilterWydzielenia) {
            // Wydzielenia is the last level, so clearing it affects no other field.
            tvFilterWydzielenia.setText("");
            bClearWydzielenia.setVisibility(View.GONE);
        } else if (i == R.id.bClearFilterNotetype) {
            // Note type, status and recommendation are independent of the cascade, so each clear
            // touches only its own field and button.
            tvFilterNotetype.setText("");
            bClearNoteType.setVisibility(View.GONE);
        } else if (i == R.id.bClearFilterNoteStatus) {
            tvFilterNoteStatus.setText("");
            bClearNoteStatus.setVisibility(View.GONE);
        } else if (i == R.id.bClearFilterRecommendation) {
            tvFilterRecommendation.setText("");
            bClearRecommendation.setVisibility(View.GONE);
        }
    }
    
}

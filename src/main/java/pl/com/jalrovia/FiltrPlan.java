/*
 * Builds the plan part of a multi-tab filter screen, where the user picks a plan year, a plan type
 * and a plan position from lists read from NotesDatabase. onCreateView binds the views, keeps a
 * clear icon next to each field in step with its text, and pre-fills the fields from the hosting
 * activity's intent. onClick opens a single-choice dialog for each field, clears fields, cancels,
 * or saves. Saving gathers the values of this tab and of the sibling FiltrGeneral and FiltrWood
 * tabs through their static views. It returns them to the caller with result code 2 and then
 * finishes the activity.
 */
package pl.com.jalrovia;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

public class FiltrPlan extends Fragment  implements View.OnClickListener {

    /**
     * Reassigned on every dialog open and closed right after its single query, so no connection
     * stays open between clicks.
     */
    NotesDatabase db;
    /**
     * These views are static so that FiltrWood's save handler can read them directly as
     * FiltrPlan.planYear and so on. They point at the views of the most recently created instance
     * of this fragment.
     */
    static TextView planYear, planType, plan;
    Button bSave, bCancel;
    ArrayList<NoteItem> noteList ;
    ImageView bClearPlanYear, bClearPlanType, bClearPlanPoz;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filtr_plan, container, false);

        planYear = (TextView) view.findViewById(R.id.tvFilterPlanYear);
        planYear.setOnClickListener(this);

        planType = (TextView) view.findViewById(R.id.tvFilterPlanType);
        planType.setOnClickListener(this);

        plan = (TextView) view.findViewById(R.id.tvFilterPlanPoz);
        plan.setOnClickListener(this);

        bSave = (Button) view.findViewById(R.id.bSaveFiltrPlan);
        bSave.setOnClickListener(this);
        bCancel = (Button) view.findViewById(R.id.bCancelFiltrPlan);
        bCancel.setOnClickListener(this);

        bClearPlanYear = (ImageView) view.findViewById(R.id.bClearFilterPlanYear);
        bClearPlanYear.setOnClickListener(this);
        // Covers any text the layout already holds; the watcher below only reacts to later
        // changes.
        if(!(planYear.getText().toString().isEmpty())) bClearPlanYear.setVisibility(View.VISIBLE);
        // Keeps the year clear icon in step with the text: visible when non-empty, gone when
        // empty. It fires for dialog picks, clear clicks and the intent pre-fill below alike.
        planYear.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!(planYear.getText().toString().isEmpty())) bClearPlanYear.setVisibility(View.VISIBLE);
                else bClearPlanYear.setVisibility(View.GONE);
            }
        });

        bClearPlanType = (ImageView) view.findViewById(R.id.bClearFilterPlanType);
        bClearPlanType.setOnClickListener(this);
        // Same pairing of initial check and watcher as for the year, here for the plan type and
        // its clear icon.
        if(!(planType.getText().toString().isEmpty())) bClearPlanType.setVisibility(View.VISIBLE);
        planType.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!(planType.getText().toString().isEmpty())) bClearPlanType.setVisibility(View.VISIBLE);
                else bClearPlanType.setVisibility(View.GONE);
            }
        });

        bClearPlanPoz = (ImageView) view.findViewById(R.id.bClearFilterPlanPoz);
        bClearPlanPoz.setOnClickListener(this);
        // Same pairing again for the plan position and its clear icon.
        if(!(plan.getText().toString().isEmpty())) bClearPlanPoz.setVisibility(View.VISIBLE);
        plan.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!(plan.getText().toString().isEmpty())) bClearPlanPoz.setVisibility(View.VISIBLE);
                else bClearPlanPoz.setVisibility(View.GONE);
            }
        });

        //odczyt danych przekazanych do aktywnosci w Intencie
        Bundle extras = getActivity().getIntent().getExtras();
        // Runs after the watchers are attached, so each setText below also shows the matching
        // clear icon.
        if(extras != null){
            // Only non-empty values are copied in, so a key sent with an empty string leaves the
            // field as the layout had it.
            if(extras.containsKey("PlanYear") && !(extras.getString("PlanYear").isEmpty())){
                planYear.setText(extras.getString("PlanYear"));
            }
            if(extras.containsKey("PlanType") && !(extras.getString("PlanType").isEmpty())){
                planType.setText(extras.getString("PlanType"));
            }
            if(extras.containsKey("Plan") && !(extras.getString("Plan").isEmpty())){
                plan.setText(extras.getString("Plan"));
            }
        }

        return view;  //zwracamy wygenerowany widok
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bSaveFiltrPlan: {
                // The dates are compared as strings, character by character, not as parsed dates.
                // The check only blocks saving when both are filled: "2021-03-01" against
                // "2021-02-15" gives a positive result and shows the toast, while an empty "to"
                // date always lets the save through.
                if((FiltrGeneral.tvDateFrom.getText().toString().compareTo(FiltrGeneral.tvDateTo.getText().toString()) > 0) && !FiltrGeneral.tvDateFrom.getText().toString().isEmpty() && !FiltrGeneral.tvDateTo.getText().toString().isEmpty()){
                    Toast.makeText(getActivity(), getResources().getString(R.string.messageDateFromGreaterThenDateTo),
                            Toast.LENGTH_LONG).show();

                } else {

                    //utworzenie obiektu Intent przenoszącego wartości do innej aktywonosci
                    Intent resultIntent = new Intent();
                    //dodanie do intenta wartosci
                    resultIntent.putExtra("DateFrom", FiltrGeneral.tvDateFrom.getText().toString());
                    resultIntent.putExtra("DateTo", FiltrGeneral.tvDateTo.getText().toString());
                    resultIntent.putExtra("Department", FiltrGeneral.tvFilterDepartment.getText().toString());
                    resultIntent.putExtra("Section", FiltrGeneral.tvFilterSection.getText().toString());
                    resultIntent.putExtra("Wydzielenia", FiltrGeneral.tvFilterWydzielenia.getText().toString());
                    resultIntent.putExtra("Status", FiltrGeneral.tvFilterNoteStatus.getText().toString());
                    resultIntent.putExtra("NoteType", FiltrGeneral.tvFilterNotetype.getText().toString());
                    resultIntent.putExtra("Recommendation", FiltrGeneral.tvFilterRecommendation.getText().toString());
                    // The three plan values come from this fragment's own views; the other keys
                    // are taken from the general and wood tabs.
                    resultIntent.putExtra("PlanYear", planYear.getText().toString());
                    resultIntent.putExtra("PlanType", planType.getText().toString());
                    resultIntent.putExtra("Plan", plan.getText().toString());
                    // When a FiltrWood field has not been assigned yet it is null, and an empty
                    // string is sent for it instead.
                    resultIntent.putExtra("ROD", FiltrWood.etROD == null ? "" : FiltrWood.etROD.getText().toString());
                    resultIntent.putExtra("WOD", FiltrWood.etWOD == null ? "" : FiltrWood.etWOD.getText().toString());
                    resultIntent.putExtra("Diaeter", FiltrWood.tvDiaeter == null ? "" : FiltrWood.tvDiaeter.getText().toString());
                    resultIntent.putExtra("Number", FiltrWood.etNumber == null ? "" : FiltrWood.etNumber.getText().toString());

                    //ustawienie rezultatu i zamkniecie aktywnosci
                    getActivity().setResult(2, resultIntent);
                    // The result with code 2 and all filter values is set just before this call,
                    // so finishing hands that intent back to the calling activity.
                    getActivity().finish();
                }

                break;
            }
            case R.id.tvFilterPlanYear: {
                // The years are fetched each time the field is tapped, so the list reflects the
                // database at that moment.
                db = new NotesDatabase(getActivity());
                db.open();

                // The copy serves both as the adapter's data and as the lookup for the current
                // selection by indexOf.
                final ArrayList<String> planPozYearValues = new ArrayList<>(db.getPlanYear());

                db.close();

                final ArrayAdapter<String> planPozYearAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, planPozYearValues);

                // indexOf gives -1 when the field is empty or holds a value that is not in the
                // list, and the dialog then opens with nothing checked.
                final AlertDialog planPozYear = new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.tvFilterPlanYear))
                        .setSingleChoiceItems(planPozYearAdapter, planPozYearValues.indexOf(planYear.getText().toString()), null)
                        .setNegativeButton(getResources().getString(android.R.string.cancel), null).create();
                planPozYear.getListView().getCheckedItemIds();
                planPozYear.getListView().setItemsCanFocus(true);
                // The list's own item listener, instead of the null one passed to the builder,
                // stores the pick and closes the dialog at once, without a confirm button.
                planPozYear.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // The position list depends on the year, so a different year clears the plan.
                    // With the year empty, indexOf gives -1, so any pick differs from it and
                    // clears the plan; picking the already chosen year again keeps the plan.
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        //clear plan
                        if(planPozYearValues.indexOf(planYear.getText().toString()) != position) plan.setText("");
                        planYear.setText((planPozYearAdapter.getItem(position).toString()));
                        planPozYear.dismiss();
                    }
                });
                planPozYear.show();
                break;
            }
            case R.id.tvFilterPlanType: {
                // Same fetch, dialog and pick pattern as for the year, but choosing a type clears
                // no other field.
                db = new NotesDatabase(getActivity());
                db.open();

                ArrayList<String> type = new ArrayList<>(db.getPlanType());

                db.close();

                final ArrayAdapter<String> planTypeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, type);

                final AlertDialog planTyp = new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.tvFilterPlanType))
                        .setSingleChoiceItems(planTypeAdapter, type.indexOf(planType.getText().toString()), null)
                        .setNegativeButton(getResources().getString(android.R.string.cancel), null).create();
                planTyp.getListView().getCheckedItemIds();
                planTyp.getListView().setItemsCanFocus(true);
                planTyp.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        planType.setText((planTypeAdapter.getItem(position).toString()));
                        planTyp.dismiss();
                    }
                });
                planTyp.show();
                break;
            }
            case R.id.tvFilterPlanPoz: {
                db = new NotesDatabase(getActivity());
                db.open();

                // Positions are loaded for the year currently shown, so choosing a year first
                // narrows this list; with no year an empty string is passed.
                ArrayList<String> pozycjaRT = new ArrayList<>(db.getPlanPoz(planYear.getText().toString().isEmpty() ? "" : planYear.getText().toString()));

                db.close();

                final ArrayAdapter<String> planPozAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, pozycjaRT);

                // Preselects the current position by text, with no check when it is not among the
                // positions for this year.
                final AlertDialog planPoz = new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.tvFilterPlanPoz))
                        .setSingleChoiceItems(planPozAdapter, pozycjaRT.indexOf(plan.getText().toString()), null)
                        .setNegativeButton(getResources().getString(android.R.string.cancel), null).create();
                planPoz.getListView().getCheckedItemIds();
                planPoz.getListView().setItemsCanFocus(true);
                planPoz.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        plan.setText((planPozAdapter.getItem(position).toString()));
                        planPoz.dismiss();
                    }
                });
                planPoz.show();
                break;
            }
            case R.id.bCancelFiltrPlan: {
                // Finishes without setting a result here, so none of the values chosen on this
                // screen are returned.
                getActivity().finish();
                break;
            }
            case R.id.bClearFilterPlanYear: {
                // Clearing the year also clears the plan position, as the year pick does, since
                // positions are listed per year.
                planYear.setText("");
                plan.setText("");
                break;
            }
            case R.id.bClearFilterPlanType: {
                planType.setText("");
                break;
            }
            case R.id.bClearFilterPlanPoz: {
                // The watcher then hides this field's clear icon.
                plan.setText("");
                break;
            }
        }

    }
}

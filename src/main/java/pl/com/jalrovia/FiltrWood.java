/*
 * Builds the wood part of the same multi-tab filter screen: three free-text fields (ROD, WOD,
 * number) and a diameter picked from a list read from NotesDatabase. Each field has a clear icon.
 * The text fields drive it through watchers, while the diameter icon is set by hand in onResume,
 * the picker, the clear button and the intent pre-fill. Saving checks the date range from
 * FiltrGeneral, collects values from the general, plan and wood tabs through their static views,
 * and returns them with result code 2 before finishing the activity.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class FiltrWood extends Fragment implements View.OnClickListener {

    NotesDatabase db;
    /**
     * Static so that FiltrPlan's save handler can read them as FiltrWood.etROD and so on. They are
     * null until this fragment first creates its view, which is why both save handlers check them
     * for null.
     */
    static EditText etROD, etWOD, etNumber;
    static TextView tvDiaeter;
    Button bSave, bCancel;
    ArrayList<NoteItem> noteList ;
    ImageView bClearROD, bClearWOD, bClearDiameter, bClearNumber;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filtr_wood, container, false);

        // ROD, WOD and number are typed in directly; of the four fields, only the diameter gets a
        // click listener and a picker dialog.
        etROD = (EditText) view.findViewById(R.id.etFilterROD);
        etWOD = (EditText) view.findViewById(R.id.etFilterWOD);
        tvDiaeter = (TextView) view.findViewById(R.id.tvFilterDiameter);
        tvDiaeter.setOnClickListener(this);
        etNumber = (EditText) view.findViewById(R.id.etFilterNumber);

        bSave = (Button) view.findViewById(R.id.bSaveFiltrWood);
        bSave.setOnClickListener(this);
        bCancel = (Button) view.findViewById(R.id.bCancelFiltrWood);
        bCancel.setOnClickListener(this);

        bClearROD = (ImageView) view.findViewById(R.id.bClearFilterROD);
        bClearROD.setOnClickListener(this);
        // Reflects any text the layout already holds; the watcher then tracks later edits.
        if(!(etROD.getText().toString().isEmpty()))bClearROD.setVisibility(View.VISIBLE);
        etROD.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!(etROD.getText().toString().isEmpty())) bClearROD.setVisibility(View.VISIBLE);
                else bClearROD.setVisibility(View.GONE);
            }
        });

        bClearWOD = (ImageView) view.findViewById(R.id.bClearFilterWOD);
        bClearWOD.setOnClickListener(this);
        // Same initial check and watcher pair as for ROD, here for WOD.
        if(!(etWOD.getText().toString().isEmpty())) bClearWOD.setVisibility(View.VISIBLE);
        etWOD.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!(etWOD.getText().toString().isEmpty())) bClearWOD.setVisibility(View.VISIBLE);
                else bClearWOD.setVisibility(View.GONE);
            }
        });

        // The diameter has no text watcher, so its icon is shown and hidden explicitly wherever
        // its text changes.
        bClearDiameter = (ImageView) view.findViewById(R.id.bClearFilterDiameter);
        bClearDiameter.setOnClickListener(this);

        bClearNumber = (ImageView) view.findViewById(R.id.bClearFilterNumber);
        bClearNumber.setOnClickListener(this);
        // Same initial check and watcher pair for the number field.
        if(!(etNumber.getText().toString().isEmpty()))bClearNumber.setVisibility(View.VISIBLE);
        etNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!(etNumber.getText().toString().isEmpty())) bClearNumber.setVisibility(View.VISIBLE);
                else bClearNumber.setVisibility(View.GONE);
            }
        });

        //odczyt danych przekazanych do aktywnosci w Intencie
        Bundle extras = getActivity().getIntent().getExtras();
        // ROD, WOD and number are copied whenever their key is present, even with an empty value.
        // The explicit setVisibility runs after the watcher, so the icon stays visible even for an
        // empty value.
        if(extras != null){
            if(extras.containsKey("ROD")){
                etROD.setText(extras.getString("ROD"));
                bClearROD.setVisibility(View.VISIBLE);
            }
            if(extras.containsKey("WOD")){
                etWOD.setText(extras.getString("WOD"));
                bClearWOD.setVisibility(View.VISIBLE);
            }
            // Unlike the text fields, the diameter is only copied when non-empty, so its icon
            // appears only with a real value.
            if(extras.containsKey("Diaeter") && !(extras.getString("Diaeter").isEmpty())){
                tvDiaeter.setText(extras.getString("Diaeter"));
                bClearDiameter.setVisibility(View.VISIBLE);
            }
            if(extras.containsKey("Number")){
                etNumber.setText(extras.getString("Number"));
                bClearNumber.setVisibility(View.VISIBLE);
            }
        }

        return view;  //zwracamy wygenerowany widok
    }


    //pokazanie przycisku czyszczenia srednicy, gdy srednica jest wybrana
    @Override
    public void onResume(){

        // Restores the diameter clear icon from the current text each time the fragment resumes,
        // because no watcher is attached to it.
        if(!(tvDiaeter.getText().toString().isEmpty())) bClearDiameter.setVisibility(View.VISIBLE);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bSaveFiltrWood: {
                // The same string-based date range check as in FiltrPlan, using the general tab's
                // fields: both dates must be filled and "from" must compare greater than "to" for
                // the save to be blocked.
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
                    // The plan values are read directly from FiltrPlan's static views.
                    resultIntent.putExtra("PlanYear", FiltrPlan.planYear.getText().toString());
                    resultIntent.putExtra("PlanType", FiltrPlan.planType.getText().toString());
                    resultIntent.putExtra("Plan", FiltrPlan.plan.getText().toString());
                    // Falls back to an empty string when a wood field is still null.
                    resultIntent.putExtra("ROD", etROD == null ? "" : etROD.getText().toString());
                    resultIntent.putExtra("WOD", etWOD == null ? "" : etWOD.getText().toString());
                    resultIntent.putExtra("Diaeter", tvDiaeter == null ? "" : tvDiaeter.getText().toString());
                    resultIntent.putExtra("Number", etNumber == null ? "" : etNumber.getText().toString());

                    //ustawienie rezultatu i zamkniecie aktywnosci
                    getActivity().setResult(2, resultIntent);
                    // Finishing after setResult(2, ...) delivers the collected filter values to
                    // the calling activity.
                    getActivity().finish();
                }

                break;
            }
            case R.id.tvFilterDiameter: {
                // Diameters are read fresh on each tap; the database is opened only for this one
                // query and closed before the dialog is built.
                db = new NotesDatabase(getActivity());
                db.open();

                ArrayList<String> woodDiameterValues = new ArrayList<>(db.getWoodDiameters());

                db.close();

                final ArrayAdapter<String> diameterAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice, woodDiameterValues);

                // When the current text is not in the list, indexOf yields -1, so the dialog opens
                // with no diameter checked.
                final AlertDialog diameter = new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.tvFilterDiameter))
                        .setSingleChoiceItems(diameterAdapter, woodDiameterValues.indexOf(tvDiaeter.getText().toString()), null)
                        .setNegativeButton(getResources().getString(android.R.string.cancel), null).create();
                diameter.getListView().getCheckedItemIds();
                diameter.getListView().setItemsCanFocus(true);
                // A tap stores the chosen diameter, shows its clear icon by hand and closes the
                // dialog immediately.
                diameter.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        tvDiaeter.setText((diameterAdapter.getItem(position).toString()));
                        bClearDiameter.setVisibility(View.VISIBLE);
                        diameter.dismiss();
                    }
                });
                diameter.show();
                break;
            }
            case R.id.bCancelFiltrWood: {
                // Finishes without setting a result here, so the chosen values are not returned.
                getActivity().finish();
                break;
            }
            case R.id.bClearFilterROD: {
                // The watcher on etROD hides its icon once the text is empty.
                etROD.setText("");
                break;
            }
            case R.id.bClearFilterWOD: {
                etWOD.setText("");
                break;
            }
            case R.id.bClearFilterDiameter: {
                // With no watcher on the diameter, the next line has to hide its icon explicitly.
                tvDiaeter.setText("");
                bClearDiameter.setVisibility(View.GONE);
                break;
            }
            case R.id.bClearFilterNumber: {
                // The watcher on etNumber hides its icon after this clear.
                etNumber.setText("");
                break;
            }
        }

    }
}

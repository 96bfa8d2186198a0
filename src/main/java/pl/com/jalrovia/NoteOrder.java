/*
 * Shows and saves a note linked to an order position, in one of two modes picked by the host
 * activity's intent extras. With a "NoteId" extra it loads the stored note through NotesDatabase
 * and fills the form; otherwise it starts a new note from the passed address, order number and
 * plan position, and looks up the activity group and plan type with a raw SQL query. The onClick
 * handler then drives the date picker, the status dialog, template insertion and the clear
 * buttons. Save first checks dates kept in NoteOrderRecommendation's static views, then writes
 * through an edit or add method and finishes the activity.
 */
package pl.com.jalrovia;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.FObjectMeasures;

public class NoteOrder extends Fragment implements View.OnClickListener {

    /**
     * Many fields are static, so they belong to the class rather than this fragment and keep
     * values from an earlier opening until code here overwrites them; planType, for example, is
     * assigned only in the new-note path.
     */
    static String planPos;
    static String activity;
    static TextView tvStatus;
    static TextView tvControlDate;
    static EditText et;
    Button bSave;
    Button bCancel;
    static NoteDetailsStorage n;
    Bundle extras;
    ImageView bTemplate;
    ImageView bClearNoteOrder;
    ImageView bClearNoteOrderStatus;
    NotesDatabase db;
    static String groupOfActivities;
    static String planType;
    ScrollView sv;
    /**
     * Request code for the template picker; onActivityResult does not compare it, so any
     * non-cancelled result is treated as a template.
     */
    int SELECT_TEMPLATE = 1;
    static long orderNumber;
    /**
     * Zero-based index of the status to pre-check in the status dialog, with -1 meaning no item is
     * checked; it is updated when a status is picked or cleared.
     */
    static int startPosition=-1;
    String address;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.note_order, container, false);
        sv = view.findViewById(R.id.svOrder);
        final TextView forestAddress = view.findViewById(R.id.tvOrderForestAddress);
        forestAddress.setEnabled(false);
        final TextView orderNum = view.findViewById(R.id.tvOrderNumber);
        orderNum.setEnabled(false);
        final TextView plan = view.findViewById(R.id.tvOrderPlan);
        plan.setEnabled(false);
        tvControlDate = view.findViewById(R.id.tvOrderControlDate);
        tvControlDate.setOnClickListener(this);
        tvStatus = view.findViewById(R.id.tvOrderStatus);
        tvStatus.setOnClickListener(this);


        // Reset on every view creation so a status index left in the static field by an earlier
        // screen is not pre-checked here.
        startPosition=-1;
        et = view.findViewById(R.id.etOrderNoteContent);
        // While the finger is on the note field, the parent is told not to intercept touches, so
        // the text can scroll inside the ScrollView; ACTION_UP hands control back. Returning false
        // lets the EditText still handle the event itself.
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.etOrderNoteContent) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }


                return false;
            }
        });
        bClearNoteOrderStatus = view.findViewById(R.id.bClearNoteOrderStatus);
        bClearNoteOrderStatus.setOnClickListener(this);
        bClearNoteOrder = view.findViewById(R.id.bClearNoteOrder);
        bClearNoteOrder.setOnClickListener(this);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the clear button visible only while the note has text; clearing the field
                // through bClearNoteOrder lands here and hides the button again.
                if (et.getText().toString().isEmpty()) {
                    bClearNoteOrder.setVisibility(View.GONE);
                } else {
                    if (bClearNoteOrder.getVisibility() == View.GONE)
                        bClearNoteOrder.setVisibility(View.VISIBLE);
                }
            }
        });


        bSave = view.findViewById(R.id.bSaveOrder);
        bSave.setOnClickListener(this);
        bCancel = view.findViewById(R.id.bCancelOrder);
        bCancel.setOnClickListener(this);
        bTemplate = view.findViewById(R.id.IVaddTemplateToOrder);
        bTemplate.setOnClickListener(this);

        // The "NoteId" key selects edit mode; without it the fields are filled from the other
        // extras and the database file at "dbPath".
        extras = getActivity().getIntent().getExtras();
        if (extras != null && extras.containsKey("NoteId")) {
            int noteId = extras.getInt("NoteId");
            NotesDatabase db = new NotesDatabase(getActivity());
            db.open();
            n = db.getNoteDetails(noteId);
            if (!n.noteDetails.status.isEmpty()) {
                // The value from getStatus is reduced by one to use it as a list index, so it is
                // treated as one-based: a returned 3 pre-checks the third row, index 2. With an
                // empty status the index stays -1.
                startPosition = db.getStatus(n.noteDetails.status)-1;
            }
            db.close();


            address = n.noteDetails.adres;
            forestAddress.setText(address);
            tvControlDate.setText(n.noteDetails.date);
            tvStatus.setText(n.noteDetails.status);
            if (!tvStatus.getText().toString().isEmpty())
                bClearNoteOrderStatus.setVisibility(View.VISIBLE);
            et.setText(n.noteDetails.noteText);

            if (!et.getText().toString().isEmpty()) {
                bClearNoteOrder.setVisibility(View.VISIBLE);
            } else {
                bClearNoteOrder.setVisibility(View.GONE);
            }
            planPos = n.noteDetails.plan;
            groupOfActivities = n.noteDetails.planGroup;
            activity = n.noteDetails.activity;
            // The edit path joins plan position, group and activity with single spaces, while the
            // new-note path uses four.
            plan.setText(planPos + " " + groupOfActivities + " " + activity);
            orderNumber = n.noteDetails.order;

            orderNum.setText(String.valueOf(orderNumber));


        } else {
            address = extras.getString("addressForest");
            forestAddress.setText(address);
            // Builds today's date as year-month-day with two-digit month and day. Calendar.MONTH
            // is zero-based, hence the +1, and values below 10 get a leading zero: month 3 becomes
            // "03", day 12 stays "12". This fixed width is what lets the save check compare dates
            // as plain strings.
            final Calendar c = Calendar.getInstance();
            int m = c.get(Calendar.MONTH) + 1;
            String month = null;
            if (m > 9) {
                month = Integer.toString(m);
            } else {
                month = "0" + m;
            }
            int d = c.get(Calendar.DAY_OF_MONTH);
            String day = null;
            if (d > 9) {
                day = Integer.toString(d);
            } else {
                day = "0" + Integer.toString(d);
            }
            tvControlDate.setText(c.get(Calendar.YEAR) + "-" +
                    month + "-" + day);
            // A new note starts with no status, so nothing is pre-checked in the status dialog.
            startPosition=-1;
            orderNumber = extras.getLong("nrZlec");

            int arodes_int_num = extras.getInt("addressForestId");
            String extrasActivityCd = extras.getString("activityCd");
            int extrasPlanPos = extras.getInt("planPos");

            // Opens the database file whose path the caller passed in "dbPath", separate from
            // NotesDatabase, to read order and measure data.
            DatabaseOpenHelper dbo = new DatabaseOpenHelper(extras.getString("dbPath"), 17);
            Dao<FObjectMeasures, Integer> dao;
            try {
                dao = dbo.getDao(FObjectMeasures.class);
                // Takes the first matching row as a string array: column 0 (measure_cd) becomes
                // the activity group and column 1 (plan_type_cd) the plan type. The join matches
                // plan_pos against the last nine characters of f_object_measures.plan_pos; for a
                // 12-character value SUBSTR starts at 12-8=4 and takes 9, positions 4 to 12. LIKE
                // without wildcards acts as an equality test here.
                String[] planDao = dao.queryRaw("SELECT rn_zlc_poz_odb.measure_cd,f_object_measures.plan_type_cd " +
                        "FROM rn_zlc_poz_odb " +
                        "LEFT JOIN rn_zlc_odb ON rn_zlc_odb.nr_zlc=rn_zlc_poz_odb.nr_zlc " +
                        "LEFT JOIN f_object_measures ON rn_zlc_poz_odb.plan_pos= SUBSTR(f_object_measures.plan_pos, LENGTH(f_object_measures.plan_pos)-8,9) " +
                        "WHERE " + "rn_zlc_poz_odb" +"."+ "nr_zlc" +
                        " LIKE ?" +" AND "+"rn_zlc_poz_odb" + "." + "arodes_int_num" + "=?" +
                        " AND "+"rn_zlc_poz_odb" + "." + "activity_cd" + " LIKE ?" +
                        " AND "+"rn_zlc_poz_odb" + "." + "plan_pos" + "=?",
                        String.valueOf(orderNumber), String.valueOf(arodes_int_num),
                        String.valueOf(extrasActivityCd), String.valueOf(extrasPlanPos)).getFirstResult();

                planPos=String.valueOf(extrasPlanPos);
                groupOfActivities = planDao[0];
                planType = planDao[1];
                activity = extrasActivityCd;
                plan.setText(planPos + "    " + groupOfActivities + "    " + activity);

            } catch (SQLException e) {
                e.printStackTrace();
            }
            orderNum.setText(String.valueOf(orderNumber));
        }
        return view;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than 0 (RESULT_CANCELED) appends the returned "Template" text to
        // the end of the note and scrolls the form to its bottom so the added text is visible.
        if (resultCode != 0) {
            String s = et.getText().toString() + data.getExtras().getString("Template");
            et.setText(s);
            sv.fullScroll(View.FOCUS_DOWN);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.tvOrderControlDate) {
            // The tapped date view is handed to the picker fragment's constructor.
            DialogFragment dateFragment = new DatePickerFragment(v);
            dateFragment.show(getFragmentManager(), "DatePicker");

        } else if (viewId == R.id.tvOrderStatus) {
            // Status options are read from the database each time the dialog opens, so the list
            // reflects the current table.
            db = new NotesDatabase(getActivity());
            db.open();
            ArrayList<StatusItem> statusValues = new ArrayList<>(db.getStatus());
            db.close();
            final ArrayAdapter<StatusItem> adapter =
                    new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, statusValues);
            // startPosition pre-checks the current status, or none when it is -1. The choice
            // listener is null because the list view's own item listener below handles the
            // selection.
            final AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.tvStatus))
                    .setSingleChoiceItems(adapter, startPosition, null)
                    .setNegativeButton(getResources().getString(android.R.string.cancel), null)
                    .create();
            dialog.getListView().getCheckedItemIds();
            dialog.getListView().setItemsCanFocus(true);
            dialog.getListView().setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // Picking a row shows its text, stores the index for the next opening,
                            // reveals the status clear button and closes the dialog.
                            tvStatus.setText(adapter.getItem(position).getStatusText());
                            startPosition = position;
                            bClearNoteOrderStatus.setVisibility(View.VISIBLE);
                            dialog.dismiss();
                        }
                    });
            dialog.show();

        } else if (viewId == R.id.bSaveOrder) {
            //SAVE NOTE TO ORDER
            if (NoteOrderRecommendation.tvCompletion.getText().toString().compareTo(NoteOrderRecommendation.tvDateOfRealization.getText().toString()) > 0 && !NoteOrderRecommendation.tvDateOfRealization.getText().toString().isEmpty()) {
                // Dates are compared as strings, which orders correctly for zero-padded
                // year-month-day text. This branch fires when the completion date sorts after a
                // non-empty realization date; nothing is saved.
                Toast.makeText(getActivity(), getResources().getString(R.string.messageRealizationDateBeforeCompletion), Toast.LENGTH_LONG).show();
            }else
            if (NoteOrderRecommendation.tvCompletion.getText().toString().compareTo(tvControlDate.getText().toString()) < 0 && !NoteOrderRecommendation.tvCompletion.getText().toString().isEmpty()){
                // Second check: a non-empty completion date that sorts before the control date
                // also blocks saving. Only when both checks pass is the note written and the
                // activity finished.
                Toast.makeText(getActivity(), getResources().getString(R.string.messageCompletionDateBeforeControlDate), Toast.LENGTH_LONG).show();
            }else{
            db = new NotesDatabase(getActivity());
            db.open();
            // Edit mode. A filled completion date saves recommendation data with the existing
            // recommendation id, or -1 when the note has none. With an empty completion date, a
            // note that already has a recommendation still goes through editRecommendationToOrder,
            // and only a note without one uses editNoteToOrder.
            if (extras != null && extras.containsKey("NoteId")) {
                Intent resultIntent = new Intent();
                if (!NoteOrderRecommendation.tvCompletion.getText().toString().isEmpty()){
                    if (n.noteRecommendationDetails!=null && n.noteRecommendationDetails.id>0) {
                        db.editRecommendationToOrder(n.noteDetails.id, n.noteRecommendationDetails.id, address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, groupOfActivities, activity, orderNumber, NoteOrderRecommendation.tvCompletion.getText().toString(), NoteOrderRecommendation.tvDateOfRealization.getText().toString(), NoteOrderRecommendation.etRecommendationContent.getText().toString());
                    } else {
                        db.editRecommendationToOrder(n.noteDetails.id,-1, address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, groupOfActivities, activity, orderNumber, NoteOrderRecommendation.tvCompletion.getText().toString(), NoteOrderRecommendation.tvDateOfRealization.getText().toString(), NoteOrderRecommendation.etRecommendationContent.getText().toString());
                    }
                }else {
                    if (n.noteRecommendationDetails != null && n.noteRecommendationDetails.id > 0) {
                        db.editRecommendationToOrder(n.noteDetails.id, n.noteRecommendationDetails.id, address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, groupOfActivities, activity, orderNumber, NoteOrderRecommendation.tvCompletion.getText().toString(), NoteOrderRecommendation.tvDateOfRealization.getText().toString(), NoteOrderRecommendation.etRecommendationContent.getText().toString());
                    } else
                        db.editNoteToOrder(n.noteDetails.id, address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, groupOfActivities, activity, orderNumber);
                }
                // When the caller passed the list position, the edited values go back in the
                // result so the caller can refresh that row without reloading; result code 1 is
                // set in either case.
                if (extras.containsKey("notePosition")) {
                    resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
                    resultIntent.putExtra("noteId", n.noteDetails.id);
                    resultIntent.putExtra("noteAddress", n.noteDetails.adres);
                    resultIntent.putExtra("noteText", et.getText().toString());
                    resultIntent.putExtra("noteDate", tvControlDate.getText().toString());
                    resultIntent.putExtra("noteType", n.noteDetails.noteType);
                    resultIntent.putExtra("noteStatus", tvStatus.getText().toString());
                }
                getActivity().setResult(1, resultIntent);
            } else {
                // New note: a filled completion date adds a recommendation together with the note,
                // otherwise only the note is added. Both calls pass the plan type found by the
                // lookup query.
                if (!NoteOrderRecommendation.tvCompletion.getText().toString().isEmpty()){
                    db.addRecommendationToOrder(address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, planType, groupOfActivities, activity, orderNumber,NoteOrderRecommendation.tvCompletion.getText().toString(),NoteOrderRecommendation.tvDateOfRealization.getText().toString(),NoteOrderRecommendation.etRecommendationContent.getText().toString());
                    Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
                }else {
                    db.addNoteToOrder(address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), planPos, planType, groupOfActivities, activity, orderNumber);
                    Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
                }
            }
            db.close();
            // The activity finishes only after a successful save; a failed date check leaves the
            // form open.
            getActivity().finish();
            }

        } else if (viewId == R.id.bCancelOrder) {
            getActivity().finish();

        } else if (viewId == R.id.bClearNoteOrderStatus) {
            // Clearing the status also resets the index to -1, so the dialog next opens with
            // nothing checked.
            tvStatus.setText("");
            bClearNoteOrderStatus.setVisibility(View.GONE);
            startPosition=-1;

        } else if (viewId == R.id.bClearNoteOrder) {
            // Setting empty text fires afterTextChanged, which hides this clear button.
            et.setText("");

        } else if (viewId == R.id.IVaddTemplateToOrder) {
            // The template list is opened for a result; the chosen text returns through
            // onActivityResult and is appended to the note.
            Intent templates = new Intent(getActivity(), TemplatesToPosition.class);
            templates.putExtra("TemplateType", 6);
            startActivityForResult(templates, SELECT_TEMPLATE);
        }
    }


}

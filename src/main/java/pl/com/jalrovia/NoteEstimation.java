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

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Note on an estimation (szacunek): agenda number, estimation type and year and the group of
 * activities come from the estimation row (extras "nrRapt", "type", "year", "activityCd") or from
 * the edited note ("NoteId"). The fields are static so NoteEstimationRecommendation can save the
 * whole note.
 */
public class NoteEstimation extends Fragment implements View.OnClickListener {

	static TextView tvStatus, tvControlDate;
	static EditText et;
	static NoteDetailsStorage n;
	static String estimationType;
	static String groupOfActivities;
	static int estimationYear;
	static int agendaNr;
	static int startPosition = -1;
	Bundle extras;
	ImageView bClearNoteEstimation, bClearNoteEstimationStatus;
	NotesDatabase db;
	ScrollView sv;
	int SELECT_TEMPLATE = 1;
	String address;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.note_estimation, container, false);
		sv = (ScrollView) view.findViewById(R.id.svEstimation);
		TextView forestAddress = (TextView) view.findViewById(R.id.tvEstimationForestAddress);
		forestAddress.setEnabled(false);
		TextView agenda = (TextView) view.findViewById(R.id.tvEstimationAgendaNumber);
		agenda.setEnabled(false);
		TextView group = (TextView) view.findViewById(R.id.tvEstimationGroupOfActivities);
		group.setEnabled(false);
		tvControlDate = (TextView) view.findViewById(R.id.tvEstimationControlDate);
		tvControlDate.setOnClickListener(this);
		tvStatus = (TextView) view.findViewById(R.id.tvEstimationStatus);
		tvStatus.setOnClickListener(this);
		startPosition = -1;
		et = (EditText) view.findViewById(R.id.etEstimationNoteContent);
		et.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
					v.getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});
		bClearNoteEstimationStatus = (ImageView) view.findViewById(R.id.bClearNoteEstimationStatus);
		bClearNoteEstimationStatus.setOnClickListener(this);
		bClearNoteEstimation = (ImageView) view.findViewById(R.id.bClearNoteEstimation);
		bClearNoteEstimation.setOnClickListener(this);
		et.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				bClearNoteEstimation.setVisibility(et.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
			}
		});
		((Button) view.findViewById(R.id.bSaveEstimation)).setOnClickListener(this);
		((Button) view.findViewById(R.id.bCancelEstimation)).setOnClickListener(this);
		((ImageView) view.findViewById(R.id.IVaddTemplateToEstimation)).setOnClickListener(this);

		extras = getActivity().getIntent().getExtras();
		if (extras != null && extras.containsKey("NoteId")) {
			db = new NotesDatabase(getActivity());
			db.open();
			n = db.getNoteDetails(extras.getInt("NoteId"));
			if (!n.noteDetails.status.isEmpty())
				startPosition = db.getStatus(n.noteDetails.status) - 1;
			db.close();
			address = n.noteDetails.adres;
			tvControlDate.setText(n.noteDetails.date);
			tvStatus.setText(n.noteDetails.status);
			if (!tvStatus.getText().toString().isEmpty())
				bClearNoteEstimationStatus.setVisibility(View.VISIBLE);
			et.setText(n.noteDetails.noteText);
			estimationType = n.noteDetails.estimation;
			estimationYear = toInt(n.noteDetails.estimationYear);
			groupOfActivities = n.noteDetails.planGroup;
			agendaNr = n.noteDetails.agenda;
		} else {
			address = extras.getString("addressForest");
			Calendar c = Calendar.getInstance();
			tvControlDate.setText(String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
			estimationType = String.valueOf(extras.get("type"));
			estimationYear = toInt(extras.get("year"));
			groupOfActivities = String.valueOf(extras.get("activityCd"));
			agendaNr = toInt(extras.get("nrRapt"));
		}
		bClearNoteEstimation.setVisibility(et.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
		forestAddress.setText(address);
		agenda.setText(String.valueOf(agendaNr));
		group.setText(estimationYear + "    " + estimationType + "    " + groupOfActivities);
		return view;
	}

	/** The estimation row hands its numbers over as numbers or text; both are read here. */
	private static int toInt(Object value) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		try {
			return Integer.parseInt(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != 0) {
			et.setText(et.getText().toString() + data.getExtras().getString("Template"));
			sv.fullScroll(View.FOCUS_DOWN);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.tvEstimationControlDate) {
			DialogFragment dateFragment = new DatePickerFragment(v);
			dateFragment.show(getFragmentManager(), "DatePicker");
		} else if (viewId == R.id.tvEstimationStatus) {
			db = new NotesDatabase(getActivity());
			db.open();
			ArrayList<StatusItem> statusValues = new ArrayList<>(db.getStatus());
			db.close();
			final ArrayAdapter<StatusItem> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, statusValues);
			final AlertDialog dialog = new AlertDialog.Builder(getActivity())
					.setTitle(getResources().getString(R.string.tvStatus))
					.setSingleChoiceItems(adapter, startPosition, null)
					.setNegativeButton(getResources().getString(android.R.string.cancel), null)
					.create();
			dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					tvStatus.setText(adapter.getItem(position).getStatusText());
					startPosition = position;
					bClearNoteEstimationStatus.setVisibility(View.VISIBLE);
					dialog.dismiss();
				}
			});
			dialog.show();
		} else if (viewId == R.id.bSaveEstimation) {
			String completion = NoteEstimationRecommendation.tvCompletion.getText().toString();
			String realization = NoteEstimationRecommendation.tvDateOfRealization.getText().toString();
			String recommendation = NoteEstimationRecommendation.etRecommendationContent.getText().toString();
			if (completion.compareTo(realization) > 0 && !realization.isEmpty()) {
				Toast.makeText(getActivity(), getResources().getString(R.string.messageRealizationDateBeforeCompletion), Toast.LENGTH_LONG).show();
			} else if (completion.compareTo(tvControlDate.getText().toString()) < 0 && !completion.isEmpty()) {
				Toast.makeText(getActivity(), getResources().getString(R.string.messageCompletionDateBeforeControlDate), Toast.LENGTH_LONG).show();
			} else {
				db = new NotesDatabase(getActivity());
				db.open();
				if (extras != null && extras.containsKey("NoteId")) {
					boolean hasRecommendation = n.noteRecommendationDetails != null && n.noteRecommendationDetails.id > 0;
					if (!completion.isEmpty() || hasRecommendation) {
						db.editRecommendationToEstimation(n.noteDetails.id, hasRecommendation ? n.noteRecommendationDetails.id : -1, address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), estimationType, groupOfActivities, estimationYear, agendaNr, completion, realization, recommendation);
					} else {
						db.editNoteToEstimation(n.noteDetails.id, address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), estimationType, groupOfActivities, estimationYear, agendaNr);
					}
					Intent resultIntent = new Intent();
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
					if (!completion.isEmpty()) {
						db.addRecommendationToEstimation(address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), estimationType, groupOfActivities, estimationYear, agendaNr, completion, realization, recommendation);
					} else {
						db.addNoteToEstimation(address, et.getText().toString(), tvControlDate.getText().toString(), tvStatus.getText().toString(), estimationType, groupOfActivities, estimationYear, agendaNr);
					}
					Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
				}
				db.close();
				getActivity().finish();
			}
		} else if (viewId == R.id.bCancelEstimation) {
			getActivity().finish();
		} else if (viewId == R.id.bClearNoteEstimationStatus) {
			tvStatus.setText("");
			bClearNoteEstimationStatus.setVisibility(View.GONE);
			startPosition = -1;
		} else if (viewId == R.id.bClearNoteEstimation) {
			et.setText("");
		} else if (viewId == R.id.IVaddTemplateToEstimation) {
			Intent templates = new Intent(getActivity(), TemplatesToPosition.class);
			templates.putExtra("TemplateType", 8);
			startActivityForResult(templates, SELECT_TEMPLATE);
		}
	}
}

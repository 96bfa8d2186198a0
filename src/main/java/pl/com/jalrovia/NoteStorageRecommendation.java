/*
 * Edits the recommendation part of a storage note (completion date, realization date and content)
 * and saves it with note data held in static fields of NoteStorage. Text watchers chain the
 * fields: the realization date is enabled only while the completion date has text, the content is
 * enabled once the realization date gets text, and each clear icon shows only while its field has
 * text. On save the dates are checked, then the extras choose between editing an existing note
 * ("NoteId"), adding one for a single item ("subStockNr"), or adding a group from
 * NoteStorage.backList or else NoteStorage.list. The activity finishes after every save except
 * when the stack field is empty.
 */
package pl.com.jalrovia;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class NoteStorageRecommendation extends Fragment implements View.OnClickListener {

	Bundle extras;
	String address;
	Button bSave, bCancel;
	/**
	 * Static so the watchers and onClick reach the current views; each onCreateView call reassigns
	 * them.
	 */
	static EditText etRecommendationContent;
	static TextView tvCompletion, tvDateOfRealization;
	ImageView bClear1, bClear2, bClear3;

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.note_recommendation, container, false);

		final TextView silvicultureAddress = (TextView) v.findViewById(R.id.tvSilvicultureRecommendation);
		silvicultureAddress.setEnabled(false);

		tvCompletion = (TextView) v.findViewById(R.id.tvCompletionDateRecommendation);
		tvCompletion.setOnClickListener(this);

		// Watchers run only on text changes, and no text is set until every view below has been
		// looked up, so the fields they touch are assigned by then.
		tvCompletion.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// An empty completion date locks the realization date and text unlocks it; this is
				// how a loaded recommendation becomes editable when the prefill below sets the
				// text.
				if (tvCompletion.getText().toString().isEmpty()) {
					tvDateOfRealization.setEnabled(false);
					bClear1.setVisibility(View.GONE);
				} else {
					tvDateOfRealization.setEnabled(true);
					bClear1.setVisibility(View.VISIBLE);
				}
			}
		});

		tvDateOfRealization = (TextView) v.findViewById(R.id.tvDateOfRealizationRecommendation);
		tvDateOfRealization.setEnabled(false);
		tvDateOfRealization.setOnClickListener(this);

		tvDateOfRealization.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Emptying the realization date only hides its clear icon; disabling the content
				// is left to the clear handlers in onClick.
				if (tvDateOfRealization.getText().toString().isEmpty()) {
					if (bClear2.getVisibility() == View.VISIBLE)
						bClear2.setVisibility(View.GONE);
				} else {
					tvDateOfRealization.setEnabled(true);
					etRecommendationContent.setEnabled(true);
					bClear2.setVisibility(View.VISIBLE);
				}

			}
		});

		etRecommendationContent = (EditText) v.findViewById(R.id.etRecommendationContent);
		etRecommendationContent.setEnabled(false);

		etRecommendationContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The icon is hidden only when it is visible, and shown whenever the content has
				// text.
				if (etRecommendationContent.getText().toString().isEmpty() && bClear3.getVisibility() == View.VISIBLE) {
					bClear3.setVisibility(View.GONE);
				} else if (!etRecommendationContent.getText().toString().isEmpty()) {
					bClear3.setVisibility(View.VISIBLE);
				}
			}
		});

		bSave = (Button) v.findViewById(R.id.bSaveNoteRecommendation);
		bSave.setOnClickListener(this);
		bCancel = (Button) v.findViewById(R.id.bCancelNoteRecommendation);
		bCancel.setOnClickListener(this);
		bClear1 = (ImageView) v.findViewById(R.id.bClearRecommendationCompletionDate);
		bClear1.setOnClickListener(this);
		bClear2 = (ImageView) v.findViewById(R.id.bClearRecommendationDateofRealization);
		bClear2.setOnClickListener(this);
		bClear3 = (ImageView) v.findViewById(R.id.bClearRecommendationContent);
		bClear3.setOnClickListener(this);

		// Extras from the host activity's intent select the mode; with "NoteId" the note comes
		// from NoteStorage.n rather than from the extras.
		extras = getActivity().getIntent().getExtras();
		if (extras != null && extras.containsKey("NoteId")) {
			address = NoteStorage.n.noteDetails.adres;
			// The address needs at least ten characters or substring throws
			// StringIndexOutOfBoundsException; only the first ten are shown.
			String silviculture = address.substring(0, 10);
			silvicultureAddress.setText(silviculture);
			// Setting these texts fires the watchers above: completion text enables the
			// realization date, and realization text enables the content field.
			if (NoteStorage.n.noteRecommendationDetails != null) {
				tvCompletion.setText(NoteStorage.n.noteRecommendationDetails.recommendationDate);
				tvDateOfRealization.setText(NoteStorage.n.noteRecommendationDetails.recommendationRealilationDateText);
				etRecommendationContent.setText(NoteStorage.n.noteRecommendationDetails.recommendationNote);
			}
		} else {
			// Without "NoteId", the extras must exist and carry "addressForest".
			address = extras.getString("addressForest");
			String silviculture = address.substring(0, 10);
			silvicultureAddress.setText(silviculture);
		}

		return v;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tvCompletionDateRecommendation) {
			// The tapped view is handed to the picker; both date fields open it the same way under
			// the tag "DatePicker".
			DialogFragment dateFragment = new DatePickerFragment(v);
			dateFragment.show(getFragmentManager(), "DatePicker");
		}

		else if (v.getId() == R.id.tvDateOfRealizationRecommendation) {
			DialogFragment dateFragment = new DatePickerFragment(v);
			dateFragment.show(getFragmentManager(), "DatePicker");
		}

		else if (v.getId() == R.id.bSaveNoteRecommendation) {
			// Dates are compared as plain strings with compareTo, so their order follows the text.
			// The first check rejects a realization date earlier than completion, only when
			// realization is filled. The second rejects a completion date earlier than
			// NoteStorage's control date, only when completion is filled. Either rejection shows a
			// toast and leaves the screen open without opening the database.
			if (tvCompletion.getText().toString().compareTo(tvDateOfRealization.getText().toString()) > 0
					&& !tvDateOfRealization.getText().toString().isEmpty()) {
				Toast.makeText(getActivity(), getResources().getString(R.string.messageRealizationDateBeforeCompletion),
						Toast.LENGTH_LONG).show();
			} else if (tvCompletion.getText().toString().compareTo(NoteStorage.tvControlDate.getText().toString()) < 0
					&& !tvCompletion.getText().toString().isEmpty()) {
				Toast.makeText(getActivity(), getResources().getString(R.string.messageCompletionDateBeforeControlDate),
						Toast.LENGTH_LONG).show();
			} else {
				int recommendation;
				NotesDatabase db = new NotesDatabase(getActivity());
				db.open();
				// A recommendation is saved only when the completion date is set and NoteStorage's
				// stack field is not empty. Within each case the mode is tried in order: edit,
				// single item, backList, then list; if none match, nothing is written but the
				// activity still finishes.
				if (!tvCompletion.getText().toString().isEmpty() && !NoteStorage.tvStorageStack.getText().toString().isEmpty()) {
					if (extras != null && extras.containsKey("NoteId")) {
						// -1 is passed as the recommendation id when the note has no
						// recommendation yet.
						recommendation = -1;
						if (NoteStorage.n.noteRecommendationDetails != null)
							recommendation = NoteStorage.n.noteRecommendationDetails.id;

						db.editRecommendationToStorage(NoteStorage.n.noteDetails.id, recommendation, address,
								NoteStorage.et.getText().toString(), NoteStorage.tvControlDate.getText().toString(),
								NoteStorage.tvStatus.getText().toString(), NoteStorage.n.noteDetails.plan, NoteStorage.n.noteDetails.planType,
								NoteStorage.n.noteDetails.planGroup, NoteStorage.n.noteDetails.storageNumber, NoteStorage.n.noteDetails.orgDocument,
								NoteStorage.n.noteDetails.stock, NoteStorage.n.noteDetails.beginQty, NoteStorage.n.noteDetails.stockQty,
								NoteStorage.n.noteDetails.controlQty, NoteStorage.n.noteDetails.controlLenght,
								NoteStorage.n.noteDetails.controlWidth, NoteStorage.n.noteDetails.controlHeight,
								tvCompletion.getText().toString(), tvDateOfRealization.getText().toString(),
								etRecommendationContent.getText().toString());

						Intent resultIntent = new Intent();
						// The result intent carries the edited note's fields only when the caller
						// sent "notePosition"; otherwise result code 1 comes with an empty intent.
						if (extras.containsKey("notePosition")) {
							resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
							resultIntent.putExtra("noteId", NoteStorage.n.noteDetails.id);
							resultIntent.putExtra("noteAddress", NoteStorage.n.noteDetails.adres);
							resultIntent.putExtra("noteText", NoteStorage.et.getText().toString());
							resultIntent.putExtra("noteDate", NoteStorage.tvControlDate.getText().toString());
							resultIntent.putExtra("noteType", NoteStorage.n.noteDetails.noteType);
							resultIntent.putExtra("noteStatus", NoteStorage.tvStatus.getText().toString());
						}
						getActivity().setResult(1, resultIntent);
					} else if (extras.containsKey("subStockNr")) {
						// Dodaj notatke dla jednej sztuki drzewa + rekomendacja
						db.addRecommendationToStorage(address, NoteStorage.et.getText().toString(),
								NoteStorage.tvControlDate.getText().toString(), NoteStorage.tvStatus.getText().toString(), NoteStorage.planPos,
								NoteStorage.planType, NoteStorage.groupOfActivities, NoteStorage.WOD, NoteStorage.ROD, NoteStorage.subStockNr,
								NoteStorage.beginQuantity, NoteStorage.stockQuantity, tvCompletion.getText().toString(),
								tvDateOfRealization.getText().toString(), etRecommendationContent.getText().toString());
						Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
						// Result code NoteStorage.ADD_NOTE with the caller's position is set only
						// if that position was supplied.
						if (extras.containsKey("numberOfNotesPosition")) {
							getActivity().setResult(NoteStorage.ADD_NOTE,
									new Intent().putExtra("numberOfNotesPosition", extras.getInt("numberOfNotesPosition")));
						}
					} else if (NoteStorage.backList != null) {
						// Dodawanie wielu notatek
						db.addGroupRecommendationOfNotesToStorage(address, NoteStorage.et.getText().toString(),
								NoteStorage.tvControlDate.getText().toString(), NoteStorage.tvStatus.getText().toString(), NoteStorage.backList,
								tvCompletion.getText().toString(), tvDateOfRealization.getText().toString(),
								etRecommendationContent.getText().toString());
					} else if (NoteStorage.list != null) {
						// Dodawanie wielu notatek
						db.addGroupRecommendationOfNotesToStorage(address, NoteStorage.et.getText().toString(),
								NoteStorage.tvControlDate.getText().toString(), NoteStorage.tvStatus.getText().toString(), NoteStorage.list,
								tvCompletion.getText().toString(), tvDateOfRealization.getText().toString(),
								etRecommendationContent.getText().toString());
					}
				} else if (NoteStorage.tvStorageStack.getText().toString().isEmpty()) {
					// This is the one save path that closes the database and returns without
					// finishing, so the user can fill in the stack field.
					Toast.makeText(getActivity(), "Nie wprawadzono wymaganych danych:\n" + "Notatka\n - Sztuka/stos", Toast.LENGTH_LONG).show();
					db.close();
					return;
				} else if (tvCompletion.getText().toString().isEmpty()) {
					// With the completion date empty, an existing recommendation is rewritten with
					// an empty completion date while keeping its realization date and content.
					if (extras != null && extras.containsKey("NoteId") && NoteStorage.n.noteRecommendationDetails != null) {
						recommendation = NoteStorage.n.noteRecommendationDetails.id;
						db.editRecommendationToStorage(NoteStorage.n.noteDetails.id, recommendation, address,
								NoteStorage.et.getText().toString(), NoteStorage.tvControlDate.getText().toString(),
								NoteStorage.tvStatus.getText().toString(), NoteStorage.n.noteDetails.plan, NoteStorage.n.noteDetails.planType,
								NoteStorage.n.noteDetails.planGroup, NoteStorage.n.noteDetails.storageNumber, NoteStorage.n.noteDetails.orgDocument,
								NoteStorage.n.noteDetails.stock, NoteStorage.n.noteDetails.beginQty, NoteStorage.n.noteDetails.stockQty,
								NoteStorage.n.noteDetails.controlQty, NoteStorage.n.noteDetails.controlLenght,
								NoteStorage.n.noteDetails.controlWidth, NoteStorage.n.noteDetails.controlHeight, "",
								tvDateOfRealization.getText().toString(), etRecommendationContent.getText().toString());

						Intent resultIntent = new Intent();
						if (extras.containsKey("notePosition")) {
							resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
							resultIntent.putExtra("noteId", NoteStorage.n.noteDetails.id);
							resultIntent.putExtra("noteAddress", NoteStorage.n.noteDetails.adres);
							resultIntent.putExtra("noteText", NoteStorage.et.getText().toString());
							resultIntent.putExtra("noteDate", NoteStorage.tvControlDate.getText().toString());
							resultIntent.putExtra("noteType", NoteStorage.n.noteDetails.noteType);
							resultIntent.putExtra("noteStatus", NoteStorage.tvStatus.getText().toString());
						}
						getActivity().setResult(1, resultIntent);
					} else if (extras != null && extras.containsKey("NoteId")) {
						// With no recommendation on the edited note, only the note fields are
						// written.
						db.editNoteToStorage(NoteStorage.n.noteDetails.id, address, NoteStorage.et.getText().toString(),
								NoteStorage.tvControlDate.getText().toString(), NoteStorage.tvStatus.getText().toString(), NoteStorage.n.noteDetails.plan,
								NoteStorage.n.noteDetails.planType, NoteStorage.n.noteDetails.planGroup, NoteStorage.n.noteDetails.storageNumber,
								NoteStorage.n.noteDetails.orgDocument, NoteStorage.n.noteDetails.stock, NoteStorage.n.noteDetails.beginQty,
								NoteStorage.n.noteDetails.stockQty, NoteStorage.n.noteDetails.controlQty, NoteStorage.n.noteDetails.controlLenght,
								NoteStorage.n.noteDetails.controlWidth, NoteStorage.n.noteDetails.controlHeight);

						// Tworze intent dla zwrocenia zmienionych danych do
						// poprzedniego Activity
						Intent resultIntent = new Intent();
						if (extras.containsKey("notePosition")) {
							resultIntent.putExtra("notePosition", extras.getInt("notePosition"));
							resultIntent.putExtra("noteId", NoteStorage.n.noteDetails.id);
							resultIntent.putExtra("noteAddress", NoteStorage.n.noteDetails.adres);
							resultIntent.putExtra("noteText", NoteStorage.et.getText().toString());
							resultIntent.putExtra("noteDate", NoteStorage.tvControlDate.getText().toString());
							resultIntent.putExtra("noteType", NoteStorage.n.noteDetails.noteType);
							resultIntent.putExtra("noteStatus", NoteStorage.tvStatus.getText().toString());
						}
						getActivity().setResult(1, resultIntent);
					} else if (extras.containsKey("subStockNr")) {
						// Dodanie informacji o pojedynczej
						// notatce do bazy danych. Pomijam id
						db.addNoteToStorage(address, NoteStorage.et.getText().toString(), NoteStorage.tvControlDate.getText().toString(),
								NoteStorage.tvStatus.getText().toString(), NoteStorage.planPos, NoteStorage.planType, NoteStorage.groupOfActivities,
								NoteStorage.WOD, NoteStorage.ROD, NoteStorage.subStockNr, NoteStorage.beginQuantity, NoteStorage.stockQuantity);
						Toast.makeText(getActivity(), getResources().getString(R.string.noteAdded), Toast.LENGTH_LONG).show();
						if (extras.containsKey("numberOfNotesPosition")) {
							getActivity().setResult(NoteStorage.ADD_NOTE,
									new Intent().putExtra("numberOfNotesPosition", extras.getInt("numberOfNotesPosition")));
						}
					} else if (NoteStorage.backList != null) {
						// Dodawanie wielu notatek
						db.addGroupOfNotesToStorage(address, NoteStorage.et.getText().toString(),
								NoteStorage.tvControlDate.getText().toString(), NoteStorage.tvStatus.getText().toString(), NoteStorage.backList);
					} else if (NoteStorage.list != null) {
						// Dodawanie wielu notatek
						db.addGroupOfNotesToStorage(address, NoteStorage.et.getText().toString(),
								NoteStorage.tvControlDate.getText().toString(), NoteStorage.tvStatus.getText().toString(), NoteStorage.list);
					}
				}
			
				// Reached on every path that passed the date checks, except the one where
				// required data is missing.
				db.close();
				// Finishing returns to the caller with whatever result was set above, or none in
				// the group modes.
				getActivity().finish();
			}
		}
		
		else if (v.getId() == R.id.bCancelNoteRecommendation)
			getActivity().finish();
		
		else if (v.getId() == R.id.bClearRecommendationContent) {
			etRecommendationContent.setText("");
		}
		
		else if (v.getId() == R.id.bClearRecommendationDateofRealization) {
			// The content depends on the realization date, so clearing the date also empties and
			// disables the content.
			bClear2.setVisibility(View.GONE);
			bClear3.setVisibility(View.GONE);
			tvDateOfRealization.setText("");
			etRecommendationContent.setEnabled(false);
			etRecommendationContent.setText("");
		}
		
		else if (v.getId() == R.id.bClearRecommendationCompletionDate) {
			// Clearing the completion date resets both dependent fields and disables them, undoing
			// everything its watcher chain enabled.
			bClear1.setVisibility(View.GONE);
			tvCompletion.setText("");
			tvDateOfRealization.setText("");
			tvDateOfRealization.setEnabled(false);
			etRecommendationContent.setEnabled(false);
			etRecommendationContent.setText("");
		}
	}
}

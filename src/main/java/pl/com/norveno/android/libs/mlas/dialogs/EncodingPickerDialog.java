/*
 * Shows a dialog that lists character encodings, lets the user narrow the list by typing, and
 * reports the tapped encoding to the host activity. When the view is created, a background task
 * reads encoding definitions from assets and the stored last-picked codes. It builds a list with
 * the last-picked ones moved to the front and flagged. Back on the UI thread it installs an
 * adapter and a text watcher that refilters that adapter. A tap stores the code as last picked,
 * calls the activity's handler and dismisses the dialog; the host activity must implement the
 * nested handler interface or attaching fails.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.encoding.EncodingDefinition;
import pl.com.norveno.android.libs.commons.encoding.EncodingFileReader;
import pl.com.norveno.android.libs.commons.encoding.EncodingLastChoicePersister;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Dialog for selecting a character encoding.
 */
public class EncodingPickerDialog extends DialogFragment implements AdapterView.OnItemClickListener {
	/** Listener definition */
	public interface OnEncodingPickedHandler {
		/**
		 * Called when user picks an encoding from the encodings list.
		 * 
		  * @param encodingCode Picked encoding code.
		 */
		void onEncodingPicked(String encodingCode);
	}

	/** Reference to ListView with encodings. */
	private ListView listView;

	/** Reference to EditText with text to filter encodings by. */
	private EditText encodingFilterInput;

	/** Reference to view informing user that loading proccess is in progress. */
	private View loadingView;

	/** Listener invoked when user picks an encoding. Should be implemented by parent activity. */
	private OnEncodingPickedHandler mOnEncodingPickedListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The cast is the check: an activity that does not implement the handler interface
			// makes attaching throw IllegalStateException instead of failing later, when an
			// encoding is picked.
			mOnEncodingPickedListener = (OnEncodingPickedHandler) activity;
		} catch (ClassCastException e) {
			throw new IllegalStateException(activity.toString() + " must implement"
					+ OnEncodingPickedHandler.class.getSimpleName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_encoding_picker, container, false);
		listView = (ListView) view.findViewById(R.id.encodings_list);
		encodingFilterInput = (EditText) view.findViewById(R.id.encoding_input);
		loadingView = view.findViewById(R.id.encoding_loading_progress);

		listView.setOnItemClickListener(this);

		// Loading runs off the UI thread; until it finishes the list has no adapter, and
		// onPostExecute swaps the loading view for the list.
		new LoadEncodingsTask().execute();

		getDialog().setTitle(R.string.dialog_pick_encoding);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		EncodingWithLastPicked enc = (EncodingWithLastPicked) parent.getItemAtPosition(position);
		// The choice is persisted before the listener is notified, so it can be read back by
		// getLastPickedEncodingCodes the next time the list is loaded.
		EncodingLastChoicePersister.setLastPickedCode(getActivity(), enc.getEncoding()
				.getCode());
		if (mOnEncodingPickedListener != null) {
			mOnEncodingPickedListener.onEncodingPicked(enc.getEncoding().getCode());
		}
		dismiss();
	}

	/**
	 * Shows a filtered view of baseList; clear and addAll change ArrayAdapter's own list, so
	 * baseList is the only record of every entry.
	 */
	private static class EncodingListAdapter extends ArrayAdapter<EncodingWithLastPicked> {
		private static final int VIEW_RESOURCE_ID = R.layout.dialog_epsg_picker_list_item;
		private List<EncodingWithLastPicked> baseList;

		public EncodingListAdapter(Context context, List<EncodingWithLastPicked> objects) {
			super(context, VIEW_RESOURCE_ID, objects);
			// Copied because ArrayAdapter keeps the passed list itself, and clearing it during
			// filtering would otherwise empty the source it refills from.
			baseList = new ArrayList<EncodingWithLastPicked>(objects);
		}

		/**
		 * The code matches case-insensitively anywhere in it, the alternate code only as a
		 * case-sensitive prefix; e.g. "utf" matches code "UTF-8". Null or empty text restores
		 * baseList in its original order.
		 */
		public void filter(String value) {
			clear();
			if (value != null && !value.isEmpty()) {
				List<EncodingWithLastPicked> filteredList = new ArrayList<EncodingWithLastPicked>();
				for (EncodingWithLastPicked encWithLastPicked : baseList) {
					if (encWithLastPicked.getEncoding().getCode().toLowerCase().contains(value.toLowerCase())
							|| (encWithLastPicked.getEncoding().getAltCode() != null && encWithLastPicked
									.getEncoding().getAltCode().startsWith(value))) {
						filteredList.add(encWithLastPicked);
					}
				}
				addAll(filteredList);
			} else {
				addAll(baseList);
			}
		}

		/**
		 * Puts last-picked encodings first, in the order of lastPickedCodes, then the rest in
		 * their original order; e.g. codes [CP1250, UTF-8] with definitions [UTF-8, ISO-8859-2,
		 * CP1250] give [CP1250 flagged, UTF-8 flagged, ISO-8859-2]. Matched definitions are
		 * removed from encodings, so the caller's list must be mutable and is changed; a repeated
		 * or unknown code adds nothing.
		 */
		public static List<EncodingWithLastPicked> prepareListWithLastPicked(List<EncodingDefinition> encodings,
				List<String> lastPickedCodes) {
			List<EncodingWithLastPicked> result = new ArrayList<EncodingWithLastPicked>(encodings.size());
			if (lastPickedCodes != null && !lastPickedCodes.isEmpty()) {
				for (String lastPickedCode : lastPickedCodes) {
					for (EncodingDefinition enc : encodings) {
						if (enc.getCode().equals(lastPickedCode)) {
							result.add(new EncodingWithLastPicked(enc, true));
							// Removing inside the for-each works only because the break leaves
							// that loop at once.
							encodings.remove(enc);
							break;
						}
					}
				}
			}
			for (EncodingDefinition enc : encodings) {
				result.add(new EncodingWithLastPicked(enc, false));
			}
			return result;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder;

			// Rows are recycled: a row is inflated and its holder created only when no old row is
			// offered, and the name view is hidden because only the code is shown.
			if (row == null) {
				LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
				row = inflater.inflate(VIEW_RESOURCE_ID, parent, false);
				holder = new ViewHolder();
				holder.encoding = (TextView) row.findViewById(R.id.epsg_code);
				row.findViewById(R.id.epsg_name).setVisibility(View.GONE);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			EncodingWithLastPicked encWithLastPicked = getItem(position);
			EncodingDefinition encDefinition = encWithLastPicked.getEncoding();
			StringBuilder encodingCodeBuilder = new StringBuilder();
			// Text is the code plus the alternate code in parentheses when one exists, e.g. "code
			// (alt)".
			encodingCodeBuilder.append(encDefinition.getCode());
			if (encDefinition.getAltCode() != null) {
				encodingCodeBuilder.append(" (").append(encDefinition.getAltCode()).append(")");
			}
			holder.encoding.setText(encodingCodeBuilder.toString());
			// Both branches set the background because a recycled row may still carry the
			// highlight of a last-picked item.
			if (encWithLastPicked.isLastPicked()) {
				row.setBackgroundColor(getContext().getResources().getColor(
						R.color.last_picked_item_background));
			} else {
				row.setBackgroundColor(getContext().getResources().getColor(
						android.R.color.transparent));
			}

			return row;
		}

		private class ViewHolder {
			public TextView encoding;
		}
	}

	/**
	 * Builds the list on a worker thread and wires it to the views on the UI thread, using the
	 * activity captured at creation rather than calling getActivity from the background.
	 */
	private class LoadEncodingsTask extends AsyncTask<Void, Void, List<EncodingWithLastPicked>> {
		/** Host activity captured on the UI thread when the task is created. */
		private final Activity activity = getActivity();


		@Override
		protected void onPostExecute(final List<EncodingWithLastPicked> encodings) {
			// A null result leaves the list without an adapter, yet the loading view is still
			// replaced by the list below. The watcher is added only here, so text typed before
			// loading finishes is applied only when it next changes.
			if (encodings != null) {
				final EncodingListAdapter listAdapter = new EncodingListAdapter(activity, encodings);
				listView.setAdapter(listAdapter);
				encodingFilterInput.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						listAdapter.filter(s.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			}
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<EncodingWithLastPicked> doInBackground(Void... params) {
			EncodingFileReader fileReader = new EncodingFileReader();
			// Both reads run here, off the UI thread, because they read assets and stored choices.
			List<EncodingDefinition> encodings = fileReader.getEncodingDefinitionsFromAssets(activity);
			List<String> lastPickedCodes = EncodingLastChoicePersister.getLastPickedEncodingCodes(activity);
			return EncodingListAdapter.prepareListWithLastPicked(encodings, lastPickedCodes);
		}
	}

	/**
	 * Pairs a definition with whether it came from the stored last-picked codes; the flag drives
	 * both the ordering and the row highlight.
	 */
	private static class EncodingWithLastPicked {
		private EncodingDefinition encoding;
		private boolean isLastPicked;

		public EncodingWithLastPicked(EncodingDefinition encoding, boolean isLastPicked) {
			this.encoding = encoding;
			this.isLastPicked = isLastPicked;
		}

		public EncodingDefinition getEncoding() {
			return encoding;
		}

		public boolean isLastPicked() {
			return isLastPicked;
		}
	}
}

/*
 * A retained dialog that lists cache types with their sizes and lets the user clear each one after
 * a confirmation. An inner adapter starts with one placeholder row per CacheDbExtensions value,
 * and those rows are shown as loading. Sizes arrive from a HashMap in the arguments or later
 * through addNewCacheItem, and a size of zero or less drops the row. A confirmed clear runs
 * CacheManager.clearCache on the thread pool behind a progress dialog. It then tells a
 * SettingsActivity host to drop the item and removes the row, and if no rows remain it shows a
 * toast and dismisses.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheDbExtensions;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheManager;
import pl.com.norveno.android.libs.mapdata.db.cache.CacheSizeItem;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;

public class ClearCacheDialog extends DialogFragment implements
		View.OnClickListener {
	public interface ClearCacheResponse {
		void onClearCacheDialogClose();
	}

	/**
	 * Holds the four row views of one inflated row, stored as the view's tag so a recycled row
	 * skips findViewById.
	 */
	public static class ViewHolder {
		public ProgressBar progress;
		public TextView cacheName;
		public TextView cacheSize;
		public ImageButton clearButton;

	}

	private class CacheItemsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * Each entry pairs a cache type with its size; a null size means the size has not been
		 * reported yet.
		 */
		private List<CacheSizeItem> cacheItems = new ArrayList<CacheSizeItem>();

		public CacheItemsAdapter() {
			// Seeds every enum value as a null-size placeholder, so each type is shown as loading
			// until its size arrives.
			for (CacheDbExtensions value : CacheDbExtensions.values()) {
				cacheItems.add(new CacheSizeItem(value, null));
			}

			// getActivity is used here, so the adapter must be built while the fragment is
			// attached, as onCreateView does.
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addCacheItem(CacheDbExtensions type, Long size) {
			// The loop does not break, so it finds the last entry of that type; with duplicates
			// only that one is removed.
			int toRemove = -1;
			for (int i = 0; i < cacheItems.size(); i++) {
				if (cacheItems.get(i).cacheType.equals(type)) {
					toRemove = i;
				}
			}
			if (toRemove > -1 && toRemove <= cacheItems.size() - 1) {
				cacheItems.remove(toRemove);
			}

			// A positive size is added at the end, so a measured type moves below the remaining
			// placeholders: [A(null), B(null)] with addCacheItem(A, 2048) becomes [B(null),
			// A(2048)], and then addCacheItem(B, 0) leaves [A(2048)].
			if (size > 0) {
				cacheItems.add(new CacheSizeItem(type, size));
			}

			notifyDataSetChanged();

		}

		/**
		 * The list is empty only after every placeholder has been replaced by a non-positive size
		 * or a clear, so callers run this after a whole batch.
		 */
		public void summarize() {
			if (cacheItems.size() == 0) {
				Toast.makeText(getActivity(),
						getText(R.string.clear_cache_no_cache_toast),
						Toast.LENGTH_SHORT).show();
				dismiss();
			}
		}

		@Override
		public int getCount() {
			return cacheItems.size();
		}

		@Override
		public Object getItem(int position) {
			return cacheItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The ids are positions, so they shift when a row is removed.
			return position;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			CacheSizeItem item = cacheItems.get(pos);

			if (view == null) {
				ViewHolder holder = new ViewHolder();
				view = mInflater.inflate(R.layout.clear_cache_item_row, null);
				holder.cacheName = (TextView) view
						.findViewById(R.id.clear_cache_item_name);
				holder.cacheSize = (TextView) view
						.findViewById(R.id.clear_cache_item_size);
				holder.clearButton = (ImageButton) view
						.findViewById(R.id.clear_cache_button);
				holder.progress = (ProgressBar) view
						.findViewById(R.id.clear_cache_item_progress);

				// Until its size is known, a row shows progress and loading text, and its clear
				// button is disabled.
				if (item.cacheSize == null) {
					holder.progress.setVisibility(View.VISIBLE);
					holder.cacheSize
							.setText(R.string.settings_items_progress_loading_description);
					holder.clearButton.setEnabled(false);
				} else {
					holder.progress.setVisibility(View.GONE);
					holder.clearButton.setEnabled(true);
					String sizeString = StorageHelper
							.bytesToHumanReadable(item.cacheSize);

					holder.cacheSize.setText(sizeString);
				}
				holder.cacheName.setText(item.cacheType.nameResId);

				// Captured per bind; the recycled branch also sets the listener again, so a reused
				// row clears the type it currently shows.
				final CacheDbExtensions cacheExt = item.cacheType;

				holder.clearButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						confirmClearCacheDialog(cacheExt);

					}
				});
				view.setTag(holder);

			} else {
				ViewHolder holder = (ViewHolder) view.getTag();
				if (item.cacheSize == null) {
					holder.progress.setVisibility(View.VISIBLE);
					holder.cacheSize
							.setText(R.string.settings_items_progress_loading_description);
					holder.clearButton.setEnabled(false);
				} else {
					holder.progress.setVisibility(View.GONE);
					holder.clearButton.setEnabled(true);
					String sizeString = StorageHelper
							.bytesToHumanReadable(item.cacheSize);

					holder.cacheSize.setText(sizeString);
				}
				holder.cacheName.setText(item.cacheType.nameResId);

				final CacheDbExtensions cacheExt = item.cacheType;

				holder.clearButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						confirmClearCacheDialog(cacheExt);

					}
				});

			}
			return view;
		}

	}

	public static final String TAG = ClearCacheDialog.class.getSimpleName();
	private static final boolean DEBUG = false;
	public static final String KeyCacheSizeItems = "KeyCacheSizeItems";
	private static final String KeyWasCacheCleared = "KeyWasCacheCleared";
	/**
	 * Set true after a clear completes, and onSaveInstanceState carries it across recreation.
	 */
	private boolean wasCacheCleared = false;

	private CacheItemsAdapter cacheItemsAdapter;

	private ListView listView;

	/**
	 * The dialog is kept across a rotation, so a clear that is still running reports to the dialog
	 * and the activity on screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.map_picker, container, false); // we
																				// reuse
																				// this
																				// view
																				// from
																				// map
																				// picker

		getDialog().setTitle(R.string.clear_cache_dialog_title);

		listView = (ListView) view.findViewById(R.id.listView1);
		cacheItemsAdapter = new CacheItemsAdapter();

		Bundle bundle = this.getArguments();

		// Sizes measured ahead of time go through addCacheItem, and summarize runs once
		// afterwards, so a map of zero sizes empties the list and closes the dialog at once.
		if (bundle != null) {
			if (bundle.containsKey(KeyCacheSizeItems)) {
				Serializable s = bundle.getSerializable(KeyCacheSizeItems);
				@SuppressWarnings("unchecked")
				HashMap<CacheDbExtensions, Long> cacheSize = (HashMap<CacheDbExtensions, Long>) s;

				if (cacheSize != null) {
					for (CacheDbExtensions ex : cacheSize.keySet()) {
						cacheItemsAdapter.addCacheItem(ex, cacheSize.get(ex));

					}

					cacheItemsAdapter.summarize();

				}
			}

		}

		listView.setAdapter(cacheItemsAdapter);

		// The flag is restored only when a saved value exists, and otherwise it starts false.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(KeyWasCacheCleared)) {
			wasCacheCleared = savedInstanceState.getBoolean(KeyWasCacheCleared,
					false);
		} else {
			wasCacheCleared = false;
		}

		// hide add button in clear cache dialog
		view.findViewById(R.id.map_picker_add).setVisibility(View.GONE);

		// set up close button
		view.findViewById(R.id.map_picker_close).setOnClickListener(this);
		return view;
	}

	/**
	 * Lets the caller stream sizes after creation; it passes isLast for the final type so the
	 * empty check runs once, and it needs onCreateView to have built the adapter.
	 */
	public void addNewCacheItem(CacheDbExtensions ex, Long size, boolean isLast) {
		cacheItemsAdapter.addCacheItem(ex, size);
		if (isLast)
			cacheItemsAdapter.summarize();
	}

	@Override
	public void onDestroyView() {
		// A rotation only hides the kept dialog; its dismissal must not remove the fragment.
		if (getDialog() != null) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	/**
	 * Only a SettingsActivity host is told; under any other host the row is still updated locally.
	 */
	private void updateCacheSize(CacheDbExtensions cacheExt) {
		Activity parent = getActivity();
		if (parent != null && parent instanceof SettingsActivity) {
			((SettingsActivity) parent).removeCacheItem(cacheExt);
		}

	}

	@Override
	public void onSaveInstanceState(Bundle saveBundle) {
		super.onSaveInstanceState(saveBundle);

		saveBundle.putBoolean(KeyWasCacheCleared, wasCacheCleared);
	}

	/**
	 * Only the positive button starts clearCache; the negative button leaves everything unchanged.
	 */
	private void confirmClearCacheDialog(final CacheDbExtensions cacheExt) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setIcon(R.drawable.ic_action_warning);

		builder.setTitle(getText(R.string.clear_cache_confirm_delete_title));

		builder.setMessage(getText(R.string.clear_cache_confirm_delete_description));

		builder.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						clearCache(cacheExt);

					}
				});

		builder.setNegativeButton(android.R.string.no,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int i) {
						// nic nie rob
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void clearCache(final CacheDbExtensions cacheExt) {

		// Runs on the thread pool executor, so the clear is not queued behind other tasks on the
		// serial executor; the pre and post steps run on the UI thread.
		new AsyncTask<CacheDbExtensions, Void, Void>() {

			@Override
			protected void onPreExecute() {

				ProgressInfoDialogFragment.showDialog(getActivity(),
						getString(R.string.clear_cache_progress));

				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(CacheDbExtensions... params) {
				CacheManager.clearCache(params[0]);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Order: the progress dialog is hidden, the flag is set and the host is told, then
				// 0L removes the row, and summarize may dismiss the dialog once no rows remain.
				ProgressInfoDialogFragment.hideDialog(getActivity());
				wasCacheCleared = true;
				updateCacheSize(cacheExt);
				cacheItemsAdapter.addCacheItem(cacheExt, 0L);
				cacheItemsAdapter.summarize();
				super.onPostExecute(result);
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cacheExt);

	}

	@Override
	public void onClick(View v) {
		// Only the close button is wired to this listener, so any other id is ignored.
		if (v.getId() == R.id.map_picker_close) {
			dismiss();
		}

	}

}

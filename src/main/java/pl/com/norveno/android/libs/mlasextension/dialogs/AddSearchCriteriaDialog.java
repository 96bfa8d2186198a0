/*
 * Lets the user pick a layer and one of its attributes, then sets that attribute's searchable
 * column in the database. Two loaders fill the drop-downs. When the layer loader finishes, it
 * fills the layer list, selects the first layer and restarts the attribute loader. The attribute
 * loader reads the shared layerVectorId field when it is created and preselects the first
 * attribute into selectedAttributeId. Picking a layer by hand also restarts the attribute loader,
 * so the attributes follow the last chosen layer. Accept runs SaveAndClose, which updates the row
 * off the main thread, refreshes a SearchCriteriaActivity host and dismisses.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SearchCriteriaActivity;
import pl.com.norveno.android.libs.mlasextension.activities.utils.NonSearchableAttributesLoader;
import pl.com.norveno.android.libs.mlasextension.activities.utils.NonSearchableLayerVectorLoader;

public class AddSearchCriteriaDialog extends DialogFragment implements View.OnClickListener {
    private static final String TAG = AddSearchCriteriaDialog.class.getSimpleName();
    /**
     * Loader ids, distinct within this fragment's LoaderManager; restartLoader with
     * ATTRIBUTE_LOADER replaces the previous attribute loader.
     */
    private static final int LAYER_LOADER = 45;
    private static final int ATTRIBUTE_LOADER = 46;

    private TaxusOrmLiteActivity<MetaDatabaseHelper> activity;

    private DropDownInstantAutoComplete layerSelect;
    private DropDownInstantAutoComplete attributeSelect;

    private LayerAdapter layerAdapter;
    private AttributeAdapter attributeAdapter;
    /**
     * Both stay null until a layer or attribute is chosen or preselected; a null
     * selectedAttributeId makes Accept close without writing anything.
     */
    private Integer selectedAttributeId;
    private Integer layerVectorId;

    private AdapterView.OnItemClickListener attributeSelectedListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The id is kept for SaveAndClose, and the name is written into the field so the shown
            // text matches the picked item.
            LayerVectorAttribute attribute = attributeAdapter.getItem(position);
            selectedAttributeId = attribute.getId();
            attributeSelect.setText(attribute.getName());
        }
    };

    private AdapterView.OnItemClickListener layerSelectedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Layer selectedLayer = layerAdapter.getItem(position);
            // The attribute loader is given the layer's data id, not the layer's own id.
            layerVectorId = selectedLayer.getLayerDataId();
            layerSelect.setText(selectedLayer.getName());
            // Restarting drops the previous layer's attributes; onLoadFinished then clears the
            // adapter and preselects the first attribute of the new layer.
            getLoaderManager().restartLoader(ATTRIBUTE_LOADER, null, attributeLoaderCallbacks);
        }
    };

    private LoaderManager.LoaderCallbacks<List<LayerVectorAttribute>> attributeLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<LayerVectorAttribute>>() {
        @Override
        public Loader<List<LayerVectorAttribute>> onCreateLoader(int id, Bundle args) {
            // layerVectorId is read only when the loader is created, so the loader must be
            // restarted after the field changes in order to query another layer.
            return new NonSearchableAttributesLoader(activity, activity.getHelper(), layerVectorId);
        }

        @Override
        public void onLoadFinished(Loader<List<LayerVectorAttribute>> loader, List<LayerVectorAttribute> attributes) {
            // Clearing first means a null or empty result leaves the list empty, while
            // selectedAttributeId and the shown text keep their previous values.
            attributeAdapter.clear();
            if (attributes != null && !attributes.isEmpty()) {
                attributeAdapter.addAll(attributes);
                selectedAttributeId = attributes.get(0).getId();
                attributeSelect.setText(attributes.get(0).getName());
            }
        }

        @Override
        public void onLoaderReset(Loader<List<LayerVectorAttribute>> loader) {
            attributeAdapter.clear();

        }
    };

    private LoaderManager.LoaderCallbacks<List<Layer>> layerVectorLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<Layer>>() {

        @Override
        public Loader<List<Layer>> onCreateLoader(int id, Bundle args) {
            return new NonSearchableLayerVectorLoader(activity, activity.getHelper());
        }

        @Override
        public void onLoadFinished(Loader<List<Layer>> loader, List<Layer> layers) {
            layerAdapter.clear();
            // With no layers, nothing is selected and the attribute loader is not restarted.
            if (layers != null && !layers.isEmpty()) {
                layerAdapter.addAll(layers);
                layerVectorId = layers.get(0).getLayerDataId();
                layerSelect.setText(layers.get(0).getName());
                // Chains the attribute load onto the layer load, so the first layer's attributes
                // appear without any user action.
                getLoaderManager().restartLoader(ATTRIBUTE_LOADER, null, attributeLoaderCallbacks);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Layer>> loader) {
            layerAdapter.clear();
        }
    };

    @SuppressWarnings("unchecked")
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.activity = (TaxusOrmLiteActivity<MetaDatabaseHelper>)activity;
        } catch (ClassCastException exc) {
            throw new RuntimeException(AddSearchCriteriaDialog.class.getSimpleName() + " must be attached to instance of " + TaxusOrmLiteActivity.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        // Cleared so that work ending after detach, such as SaveAndClose.onPostExecute, can tell
        // that the host is gone.
        activity = null;
        super.onDetach();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_search_criteria, container, false);
        layerSelect = (DropDownInstantAutoComplete) view.findViewById(R.id.layer_select);
        attributeSelect = (DropDownInstantAutoComplete)view.findViewById(R.id.attribute_select);
        layerAdapter = new LayerAdapter(activity);
        attributeAdapter = new AttributeAdapter(activity);
        layerSelect.setAdapter(layerAdapter);
        attributeSelect.setAdapter(attributeAdapter);

        layerSelect.setOnItemClickListener(layerSelectedListener);
        attributeSelect.setOnItemClickListener(attributeSelectedListener);

        // initLoader reuses a loader that already exists under the id, as after recreation, and
        // delivers its last result to the callbacks again.
        getLoaderManager().initLoader(LAYER_LOADER, null, layerVectorLoaderCallbacks);
        // On the very first start, layerVectorId is still null when this loader is created; the
        // layer callback restarts it once a layer is known.
        getLoaderManager().initLoader(ATTRIBUTE_LOADER, null, attributeLoaderCallbacks);
        view.findViewById(R.id.accept).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        getDialog().setTitle(R.string.new_criteria_title);

        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            dismiss();
        } else if (v.getId() == R.id.accept) {
            if (selectedAttributeId != null) {
                // Disabling Accept stops a second tap from starting another update while the first
                // one runs.
                v.setEnabled(false);
                new SaveAndClose(selectedAttributeId).execute();
            } else {
                dismiss();
            }
        }
    }

    /**
     * Renders each attribute by name; a given convertView is reused and its TextView is cached in
     * a ViewHolder tag, so findViewById runs once per row view.
     */
    private static class AttributeAdapter extends ArrayAdapter<LayerVectorAttribute> {
        private LayoutInflater inflater;

        public AttributeAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            // A recycled view already carries its holder in the tag, so only a newly inflated view
            // needs a new holder.
            ViewHolder holder = (ViewHolder) view.getTag();

            if (holder == null) {
                holder = new ViewHolder();
                holder.textView = (TextView) view.findViewById(android.R.id.text1);
                view.setTag(holder);
            }

            LayerVectorAttribute attribute = getItem(position);

            holder.textView.setText(attribute.getName());

            return view;
        }

        private static class ViewHolder {
            TextView textView;
        }
    }

    /**
     * Works the same way as AttributeAdapter but shows each Layer by name.
     */
    private static class LayerAdapter extends ArrayAdapter<Layer> {
        private LayoutInflater inflater;

        public LayerAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            if (view == null) {
                view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }

            ViewHolder holder = (ViewHolder) view.getTag();

            if (holder == null) {
                holder = new ViewHolder();
                holder.textView = (TextView) view.findViewById(android.R.id.text1);
                view.setTag(holder);
            }

            Layer layer = getItem(position);

            holder.textView.setText(layer.getName());

            return view;
        }

        private static class ViewHolder {
            TextView textView;
        }
    }

    /**
     * Keeps the id captured when Accept was tapped, so selection changes made while the task runs
     * do not change which row is written.
     */
    private class SaveAndClose extends AsyncTask<Void, Void, Void> {

        private final int attributeId;

        public SaveAndClose(int attributeId) {
            this.attributeId = attributeId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                UpdateBuilder<LayerVectorAttribute, Integer> updateBuilder = activity.getHelper().getDaoFor(LayerVectorAttribute.class).updateBuilder();
                // Sets searchable to true on the row whose id column equals attributeId; no row
                // changes if no such id exists.
                updateBuilder.where().eq("id", attributeId);
                updateBuilder.updateColumnValue("searchable", true);
                updateBuilder.update();
            } catch (SQLException e) {
                // A failed update is only logged, and onPostExecute still reloads and dismisses,
                // so the user sees no error.
                Log.e(TAG, "Cannot update searchable attribute");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment was detached while the update ran, this returns without reloading or
            // dismissing.
            if (activity == null) {
                return;
            }

            // Only a SearchCriteriaActivity host is told to reload its list; with any other host
            // the dialog simply closes.
            if (activity instanceof SearchCriteriaActivity) {
                ((SearchCriteriaActivity) activity).reloadList();
            }

            dismiss();
        }

    }
}

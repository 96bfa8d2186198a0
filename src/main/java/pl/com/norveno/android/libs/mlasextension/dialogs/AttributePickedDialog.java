/*
 * Shows a list of string values for one attribute and hands the tapped value back to the host
 * activity. The values, an attribute index and the title come from the arguments on first creation
 * and from saved state after recreation. onSaveInstanceState also stores the list's first visible
 * position. A row tap calls onFinishAttributePickerDialog with attributesIntex and the chosen
 * string, then dismisses. The Close button only dismisses.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.norveno.android.libs.mlasextension.R;

public class AttributePickedDialog extends DialogFragment {
    public static final String TAG = AttributePickedDialog.class.getSimpleName();
    /**
     * Bundle keys: the caller supplies KEY_ATTR_VALUES as a string ArrayList, plus
     * KEY_ATTRIBUTES_INDEX and KEY_ATTRIBUTES_NAME, while KEY_LIST_POSITION is written only to
     * saved state.
     */
    public static final String KEY_ATTR_VALUES = "attributeValues";
    public static final String KEY_LIST_POSITION = "listPosition";
    public static final String KEY_ATTRIBUTES_INDEX = "attributesIndex";
    public static final String KEY_ATTRIBUTES_NAME = "attributesName";

    private ArrayList<String> items;
    private ListView itemsList;
    /**
     * Returned unchanged with the chosen value, so the host can match the value to its attribute.
     */
    private int attributesIntex;
    private String dialogTitle;

    /**
     * The hosting activity must implement this, because the row click casts getActivity() to it.
     */
    public interface AttributePickerListener {
        public abstract void onFinishAttributePickerDialog(int index, String attrValue);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = layoutInflater.inflate(R.layout.attribute_items_layout, null);

        itemsList = (ListView) view.findViewById(R.id.attribute_items_list);

        if (savedInstanceState != null) {
            items = savedInstanceState.getStringArrayList(KEY_ATTR_VALUES);
            // Asks the list to put the row that was first visible before recreation back at the
            // top.
            itemsList.setSelectionFromTop(savedInstanceState.getInt(KEY_LIST_POSITION), 0);
            attributesIntex = savedInstanceState.getInt(KEY_ATTRIBUTES_INDEX);
            dialogTitle = savedInstanceState.getString(KEY_ATTRIBUTES_NAME);
        } else {
            Bundle bundle = getArguments();
            items = bundle.getStringArrayList(KEY_ATTR_VALUES);
            attributesIntex = bundle.getInt(KEY_ATTRIBUTES_INDEX);
            dialogTitle = bundle.getString(KEY_ATTRIBUTES_NAME);
        }

        AttributesAdapter adapt = new AttributesAdapter(layoutInflater, items);
        itemsList.setAdapter(adapt);

        itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((AttributePickerListener) getActivity()).onFinishAttributePickerDialog(attributesIntex, items.get(position));
                // Dismisses only after the listener has received the value.
                getDialog().dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
        .setView(view)
        .setTitle(dialogTitle)
        .setNeutralButton(R.string.close, null);
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(KEY_ATTR_VALUES, items);
        outState.putInt(KEY_LIST_POSITION, itemsList.getFirstVisiblePosition());
        outState.putInt(KEY_ATTRIBUTES_INDEX, attributesIntex);
        outState.putString(KEY_ATTRIBUTES_NAME, dialogTitle);
        super.onSaveInstanceState(outState);
    }

    /**
     * Holds a row's TextView in the view tag, so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public TextView text;
    }

    /**
     * Receives the same list reference the dialog holds, so a row at a given position and
     * items.get(position) in the click handler give the same value.
     */
    private class AttributesAdapter extends BaseAdapter {
        public AttributesAdapter(LayoutInflater layoutInflater, ArrayList<String> items) {
            this.items = items;
            this.layoutInflater = layoutInflater;
        }

        private ArrayList<String> items;

        private LayoutInflater layoutInflater;

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position also serves as the id, since the values carry no ids of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            ViewHolder holder;

            // A new row is inflated and given a holder, while a recycled row reuses its holder and
            // only its text is replaced.
            if (convertView == null) {
                holder = new ViewHolder();
                v = layoutInflater.inflate(R.layout.attribute_item_row, null);
                holder.text = (TextView) v.findViewById(R.id.attribute_item_row_text);
                holder.text.setText(items.get(position));
                v.setTag(holder);
            } else {
                v = convertView;
                holder = (ViewHolder) v.getTag();
                holder.text.setText(items.get(position));
            }

            return v;
        }
    }
}

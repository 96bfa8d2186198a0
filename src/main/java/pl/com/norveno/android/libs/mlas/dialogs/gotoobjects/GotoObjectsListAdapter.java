/*
 * A list adapter over a local copy of the component's goto objects. Each row shows the object's
 * description, formatted creation time, type icon, a visibility button and an overflow menu.
 * refreshObjectsList reloads the copy from GotoObjectMapComponent and notifies the ListView; the
 * constructor runs it once. A row is highlighted when its type and id equal a selection captured
 * at construction or later set through setSelectedObject. The row buttons either toggle visibility
 * through the component and report back through GotoListAdapterFeedback, or open a menu to share
 * the object (points only) or request removal by a "goto:showRemoveDialog" local broadcast.
 */
package pl.com.norveno.android.libs.mlas.dialogs.gotoobjects;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObject;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectSelection;
import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.components.GotoObjectMapComponent;

public class GotoObjectsListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private GotoObjectMapComponent gotoPointComponent;
    private List<MLasGotoObject> items;
    /**
     * This is a snapshot of the component's selection taken in the constructor. It changes only
     * through setSelectedObject, never by following the component.
     */
    private MLasGotoObjectSelection selectedObject;
    private GotoListAdapterFeedback feedback;
    /**
     * One drawable instance serves as the background for every highlighted row.
     */
    private Drawable selectionDrawable;
    private SimpleDateFormat dateFormat;

    public GotoObjectsListAdapter(GotoObjectMapComponent gotoPointComponent, Activity activity, GotoListAdapterFeedback feedback) {
        this.activity = activity;
        this.gotoPointComponent = gotoPointComponent;
        this.inflater = activity.getLayoutInflater();
        this.items = new ArrayList<MLasGotoObject>();
        this.selectedObject = gotoPointComponent.getSelection();
        this.feedback = feedback;
        selectionDrawable = activity.getResources().getDrawable(R.drawable.selected_background_colordrawable);
        // The date pattern is picked from string resources according to the device's 12 or 24 hour
        // setting.
        if (DateFormat.is24HourFormat(activity)) {
            dateFormat = new SimpleDateFormat(activity.getString(R.string.datetime_24h_format));
        } else {
            dateFormat = new SimpleDateFormat(activity.getString(R.string.datetime_12h_format));
        }


        refreshObjectsList();
    }

    public void setSelectedObject(MLasGotoObjectSelection selectedObject) {
        this.selectedObject = selectedObject;
    }

    /**
     * The adapter keeps its own list instance, clearing it and copying the argument in, then asks
     * attached views to redraw.
     */
    public void updateItems(List<MLasGotoObject> items){
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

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
        // Every row reports id 0, so callers must work by position, as the dialog's onItemClick
        // does.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final MLasGotoObject object = (MLasGotoObject) getItem(position);

        final ViewHolder viewHolder;
        // A fresh row inflates its views once and stores them in a ViewHolder tag. A recycled row
        // reuses the holder and is fully rebound below.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.goto_object_list_item, null);
            viewHolder.title = (TextView) convertView.findViewById(R.id.goto_object_list_item_title);
            viewHolder.date = (TextView) convertView.findViewById(R.id.goto_object_list_item_add_date);
            viewHolder.icon = (ImageView)convertView.findViewById(R.id.goto_object_icon_type);
            viewHolder.visibility = (ImageButton) convertView.findViewById(R.id.goto_object_list_item_visibility);
            viewHolder.overflow = (ImageButton) convertView.findViewById(R.id.goto_object_list_item_more);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.title.setText(object.description);
        viewHolder.date.setText(dateFormat.format(object.createTimestamp));

        switch (object.type) {
        case POINT:
            viewHolder.icon.setImageResource(R.drawable.ic_layer_point);
            break;
        case MULTIPOLYGON:
            viewHolder.icon.setImageResource(R.drawable.ic_layer_polygon);
            break;
        case MULTILINESTRING:
            viewHolder.icon.setImageResource(R.drawable.ic_layer_line);
            break;
        }
        viewHolder.visibility.setImageResource(object.visible ?
                R.drawable.ic_visibility_black :
                R.drawable.ic_visibility_off_black);
        // A new listener is made on every bind so that it captures the object now shown in this
        // possibly recycled row.
        viewHolder.visibility.setOnClickListener(prepareOnClickListener(object));
        viewHolder.overflow.setOnClickListener(prepareOnClickListener(object));
        // Non-focusable buttons let a tap on the rest of the row still reach the ListView's item
        // click listener.
        viewHolder.visibility.setFocusable(false);
        viewHolder.visibility.setFocusableInTouchMode(false);
        viewHolder.overflow.setFocusable(false);
        viewHolder.overflow.setFocusableInTouchMode(false);

        // The selected state lets these text views scroll long text if their layout asks for
        // marquee.
        viewHolder.date.setSelected(true);
        viewHolder.title.setSelected(true);

        final boolean isSelected = selectedObject != null &&
                object.type.equals(selectedObject.type) &&
                object.gotoObjectId == selectedObject.id;
        // setBackground exists from API 16; older devices use setBackgroundDrawable. A null
        // background clears a highlight left on a recycled row.
        if (Build.VERSION.SDK_INT >= 16) {
            convertView.setBackground(isSelected ? selectionDrawable : null);
        } else {
            convertView.setBackgroundDrawable(isSelected ? selectionDrawable : null);
        }

        return convertView;
    }

    private View.OnClickListener prepareOnClickListener(final MLasGotoObject object) {
        return new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                if (v.getId() == R.id.goto_object_list_item_visibility) {
                    // object.visible is the value read at bind time, so the object is set to its
                    // opposite. If a visible object that is also selected gets hidden, the local
                    // highlight is dropped. The feedback call then lets the dialog update its icon
                    // and reload this list.
                    gotoPointComponent.setObjectVisibility(new MLasGotoObjectSelection(object.gotoObjectId, object.type), ! object.visible);
                    if (selectedObject != null &&
                            object.visible &&
                            object.type.equals(selectedObject.type) &&
                            object.gotoObjectId == selectedObject.id) {
                        setSelectedObject(null);
                    }
                    feedback.refreshAllVisibleButtonState();

                } else if (v.getId() == R.id.goto_object_list_item_more) {
                    PopupMenu popup = new PopupMenu(activity, v);

                    // Popup menu icons needs to be visible
                    try {
                        Field[] fields = popup.getClass().getDeclaredFields();
                        for (Field field : fields) {
                            if ("mPopup".equals(field.getName())) {
                                field.setAccessible(true);
                                Object menuPopupHelper = field.get(popup);
                                Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                                Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                                setForceIcons.invoke(menuPopupHelper, true);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    popup.inflate(R.menu.goto_options_menu);

                    // Sharing is offered only for points, so the item is removed for every other
                    // type.
                    if (!MLasGotoObjectType.POINT.equals(object.type)) {
                        popup.getMenu().removeItem(R.id.goto_object_share);
                    }

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean result = true;

                            if (item.getItemId() == R.id.goto_object_share) {
                                showShareDialog(object);
                            } else if (item.getItemId() == R.id.goto_object_remove) {
                                // Removal is not done here. Only the id and type are broadcast,
                                // for whichever receiver shows the remove dialog.
                                Intent removeIntent = new Intent("goto:showRemoveDialog");
                                removeIntent.putExtra("pointId", object.gotoObjectId);
                                removeIntent.putExtra("objectType", object.type);
                                MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(removeIntent);
                            } else {
                                // Any other menu item is reported as not handled.
                                result = false;
                            }

                            return result;
                        }
                    });

                    popup.show();
                }
            }
        };
    }

    public void refreshObjectsList() {
        updateItems(gotoPointComponent.getAllObjects());
    }

    private class ViewHolder {
        public TextView title;
        public TextView date;
        public ImageView icon;
        public ImageButton visibility;
        public ImageButton overflow;
    }

    /**
     * Implemented by the owner of the list so that row visibility changes can refresh state
     * outside the adapter.
     */
    public interface GotoListAdapterFeedback {
        public void refreshAllVisibleButtonState();
    }


    private void showShareDialog(MLasGotoObject object) {

	if (gotoPointComponent != null) {
	    // create a new Intent send out the url of the selected point
	    Intent sendIntent = new Intent();
	    sendIntent.setAction(Intent.ACTION_SEND);
	    // The component builds the shared text from the object's id converted to an int, sent as
	    // plain text through ACTION_SEND.
	    sendIntent.putExtra(Intent.EXTRA_TEXT, gotoPointComponent.prepareShareUrl(object.gotoObjectId.intValue()));
	    sendIntent.setType("text/plain");
	    // call the Activity which will deal with the Intent
	    activity.startActivity(sendIntent);
	}
    }
}

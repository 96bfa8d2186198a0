/*
 * Backs the expandable list in the identification dialog, with one group per identified object and
 * one child per attribute. Each group row has edit, remove and goto buttons. Edit and goto send
 * local broadcasts, remove opens a removal dialog, and each of the three then dismisses the dialog
 * through the feedback callback. Child rows come in four view types: text, photo, movie and audio.
 * Media values are semicolon-separated file names resolved against the multimedia directory. Two
 * pieces of layout state are shared across rows: a label width that only grows, so labels line up,
 * and a height measured once from a text row and given to media rows.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.gotoobjects.MLasGotoObjectType;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog.ChildItem;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog.GroupItem;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyRemoveHelper;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.libs.mlasextension.multimedia.views.AudioRowView;
import pl.com.norveno.android.libs.mlasextension.multimedia.views.MovieRowView;
import pl.com.norveno.android.libs.mlasextension.multimedia.views.PhotoRowView;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Second level of identyfication of object - multimetdias
 */
public class IdentifiedObjectsAdapter extends BaseExpandableListAdapter {

    /**
     * Child view type ids; they must stay in the range 0 to getChildTypeCount() - 1 (here 4 types)
     * so the list recycles each row only into a row of the same layout.
     */
    private static final int V_TYPE_TEXT = 0;
    private static final int V_TYPE_PHOTO = 1;
    private static final int V_TYPE_MOVIE = 2;
    private static final int V_TYPE_RECORD = 3;

    /**
     * Null until addItems is called; the count methods dereference it, so items must be set before
     * the list queries the adapter.
     */
    private List<GroupItem> groupItems;
    /**
     * True while label widths are still being measured; getChildView clears it after the last
     * child of a group and re-binds all rows.
     */
    private boolean refreshWidth = true;
    /**
     * Widest measured child label in pixels, plus a 16dp margin; it is applied as the minimum
     * width of every title so values line up.
     */
    private int labelsWidth;
    /**
     * Reused between measurements so updateWidth does not allocate a Rect or fetch a Paint for
     * every row.
     */
    private Rect lastLabelBounds;
    private Paint lastLabelPaint;
    /**
     * Natural height of a text child row, or 0 until one has been measured; media rows use it as
     * their item size.
     */
    private int textViewHeight = 0;

    protected Context context;
    protected LayoutInflater inflater;
    private IdentifiedObjectsAdapterFeedback feedback;

    public IdentifiedObjectsAdapter(Context context, IdentifiedObjectsAdapterFeedback feedback) {
        super();
        this.context = context;
        this.feedback = feedback;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces the list without notifying the view; the caller has to trigger a refresh if the
     * list is already shown.
     */
    public void addItems(List<GroupItem> catList) {
        this.groupItems = catList;
    }

    @Override
    public int getGroupCount() {
        return groupItems.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupItems.get(groupPosition).getItemList().size();
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Photo, movie and record attributes get their own layouts; every other attribute type is
        // shown as plain text.
        LayerVectorAttributeType type = groupItems.get(groupPosition).getItemList().get(childPosition).getAttrType();
        switch (type) {
            case PHOTO:
                return V_TYPE_PHOTO;
            case MOVIE:
                return V_TYPE_MOVIE;
            case RECORD:
                return V_TYPE_RECORD;
            default:
                return V_TYPE_TEXT;
        }
    }

    @Override
    public int getChildTypeCount() {
        return 4;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupItems.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupItems.get(groupPosition).getItemList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // All ids are 0 and hasStableIds is false, so the list cannot rely on ids to track rows.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        // Expanding a group shows new labels, so widths are measured again. labelsWidth is not
        // reset, so the width can only grow.
        refreshWidth = true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final GroupItem groupItem = (GroupItem) getGroup(groupPosition);
        GroupViewHolder groupHolder;

        // Standard view-holder reuse: a new row is inflated and tagged with its holder, and a
        // recycled row reuses the holder from its tag.
        if(convertView == null) {
            convertView = inflater.inflate(getGroupRowViewRes(), null);
            groupHolder = new GroupViewHolder();
            groupHolder.groupText = (TextView) convertView.findViewById(R.id.identification_group_text);
            groupHolder.editButton = (ImageButton) convertView.findViewById(R.id.identification_group_edit);
            // Buttons in an expandable list row must not take focus, or the row itself would stop
            // receiving clicks to expand.
            groupHolder.editButton.setFocusable(false);
            groupHolder.removeButton = (ImageButton) convertView.findViewById(R.id.identification_group_remove);
            groupHolder.removeButton.setFocusable(false);
            groupHolder.gotoButton = (ImageButton) convertView.findViewById(R.id.identification_group_goto);
            groupHolder.gotoButton.setFocusable(false);
            convertView.setTag(groupHolder);
        } else {
        	groupHolder = (GroupViewHolder) convertView.getTag();
        }

        groupHolder.groupText.setText(groupItem.getTitle());
        // Selected state is what lets a marquee-ellipsized TextView scroll its text.
        groupHolder.groupText.setSelected(true);
        // Listeners are attached again on every bind because a recycled row would otherwise act on
        // the group it showed before; each listener captures the current groupItem.
        groupHolder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the removal dialog for this object's layer and pkuid, then closes the
                // identification dialog.
                SurveyRemoveHelper removeHelper = new SurveyRemoveHelper(null);
                removeHelper.showRemoveGeometryDialog(
                        ((MLasMainActivity) context),
                        ((MLasMainActivity) context).getHelper(),
                        groupItem.getLayerName(),
                        groupItem.getPkUid()
                );
                dismissDialog();
            }
        });

        groupHolder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the map view, through a local broadcast, to start the measurement tool on
                // this object, identified by layer table name and pkuid.
                Intent intent = new Intent("mapView:startLayerMeasurement");
                intent.putExtra("layerName", groupItem.getLayerName());
                intent.putExtra("pkuid", groupItem.getPkUid());
                MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);

                dismissDialog();
            }
        });

        groupHolder.gotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("goto:showEditDialog");
                try {
                    // Finds the vector layer whose data table name equals the group's layer name,
                    // so its geometry type can be mapped to a goto object type.
                    LayerVector layer = ((MetaDatabaseHelper)((MLasMainActivity)context).getHelper())
                            .getDaoFor(LayerVector.class)
                            .queryBuilder()
                            .where().eq("data_table_name", groupItem.getLayerName())
                            .queryForFirst();
                    LayerVectorType vectorType = LayerVectorType.fromGeneralLayerType(layer.getType());
                    switch(vectorType) {
                        case POLYGON:
                            intent.putExtra("objectType", MLasGotoObjectType.MULTIPOLYGON);
                            break;
                        case LINE:
                            intent.putExtra("objectType", MLasGotoObjectType.MULTILINESTRING);
                            break;
                        case POINT:
                            intent.putExtra("objectType", MLasGotoObjectType.POINT);
                            break;
                        // Other vector types leave objectType unset, and the intent is still sent
                        // with the table and pkuid.
                        default:
                            break;
                    }
                } catch (SQLException e) {
                    // A database error is only logged; the broadcast is still sent, just without
                    // objectType.
                    e.printStackTrace();
                }
                //Wysyłamy nazwę tabeli
                intent.putExtra("objectTable", groupItem.getLayerName());
                //Wysyłamy pkuid:
                intent.putExtra("objectPkuid", groupItem.getPkUid());
                //Wysyłamy flagę
                intent.putExtra("SELECT_NEW_OBJECT_KEY", true);

                MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);

                dismissDialog();
            }
        });

        // Edit and remove only apply to measurement layers; goto is shown for every object.
        groupHolder.editButton.setVisibility(groupItem.isMeasurementLayer() ? View.VISIBLE : View.GONE);
        groupHolder.removeButton.setVisibility(groupItem.isMeasurementLayer() ? View.VISIBLE : View.GONE);

        return convertView;
    }

    /**
     * Layout of the group row; a subclass can override it to supply its own layout.
     */
    protected Integer getGroupRowViewRes() {
        return R.layout.identification_group_row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Each type branch inflates its own layout; getChildType guarantees that a recycled
        // convertView came from a row of the same type, so the cast tag matches.
        ChildViewHolder childHolder = null;
        ChildItem childItem = (ChildItem) getChild(groupPosition, childPosition);
        int type = getChildType(groupPosition, childPosition);
        switch (type) {
            case V_TYPE_PHOTO:
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.identification_photo_child_row, null);
                    childHolder = new ChildViewHolder();
                    childHolder.photoRow = (PhotoRowView) convertView.findViewById(R.id.identification_group_photo);
                    childHolder.titleText = (TextView) convertView.findViewById(R.id.identification_group_title);
                    convertView.setTag(childHolder);
                } else {
                	childHolder = (ChildViewHolder)convertView.getTag();
				}

                // The attribute value lists file names separated by ';', for example "a.jpg;b.jpg"
                // gives two files inside the multimedia directory.
                ArrayList<File> photos = splitStringByCharToFile(
                        MultimediaStorage.getInstance().getMultimediaDir().getAbsolutePath(),
                        childItem.getValue(), ';');
                // Media rows are sized from the measured text-row height, which is 0 until some
                // text row has been bound.
                childHolder.photoRow.loadItems(photos, getHeightOfTextView());
                break;
            case V_TYPE_MOVIE:
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.identification_movie_child_row, null);
                    childHolder = new ChildViewHolder();
                    childHolder.movieRow = (MovieRowView) convertView.findViewById(R.id.identification_group_movie);
                    childHolder.titleText = (TextView) convertView.findViewById(R.id.identification_group_title);
                    convertView.setTag(childHolder);
                } else {
                	childHolder = (ChildViewHolder) convertView.getTag();
				}

                ArrayList<File> movies = splitStringByCharToFile(
                        MultimediaStorage.getInstance().getMultimediaDir().getAbsolutePath(),
                        childItem.getValue(), ';');
                childHolder.movieRow.loadItems(movies, getHeightOfTextView());
                break;
            case V_TYPE_RECORD:
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.identification_audio_child_row, null);
                    childHolder = new ChildViewHolder();
                    childHolder.audioRow = (AudioRowView) convertView.findViewById(R.id.identification_group_record);
                    childHolder.titleText = (TextView) convertView.findViewById(R.id.identification_group_title);
                    convertView.setTag(childHolder);
                } else {
                 	childHolder = (ChildViewHolder)convertView.getTag();
                }

                ArrayList<File> records = splitStringByCharToFile(
                        MultimediaStorage.getInstance().getMultimediaDir().getAbsolutePath(),
                        childItem.getValue(), ';');
                childHolder.audioRow.loadItems(records, getHeightOfTextView());
                break;
            case V_TYPE_TEXT:
            default:
                if(convertView == null) {
                    convertView = inflater.inflate(R.layout.identification_text_child_row, null);
                    childHolder = new ChildViewHolder();
                    childHolder.titleText = (TextView) convertView.findViewById(R.id.identification_group_title);
                    childHolder.valueText = (TextView) convertView.findViewById(R.id.identification_group_value);
                    childHolder.valueText.setSelected(true);
                    convertView.setTag(childHolder);
                } else {
                    childHolder = (ChildViewHolder) convertView.getTag();
				}

                childHolder.valueText.setText(childItem.getValue());

                // The first text row bound fixes textViewHeight for all media rows.
                calcTextItemHeight(convertView);
                break;
        }

        String title = setTitle(childHolder, childItem);

        // While measuring, each child can only widen labelsWidth. Rows bound earlier got a smaller
        // minimum, so after the group's last child the whole list is re-bound with the final
        // width. For example, labels of 40, 70 and 55 px plus 32 px (16dp at density 2) give 72,
        // 102 and 87, leaving 102.
        if(refreshWidth) {
            updateWidth(childHolder, title);
            if(isLastChild) {
                refreshWidth = false;
                notifyDataSetChanged();
            }
        } else {
            // Once measuring is done, every row just gets the stored widest width.
            childHolder.titleText.setMinWidth(labelsWidth);
        }

        return convertView;
    }

    public int getHeightOfTextView() {
        return textViewHeight;
    }

    /**
     * Measures the row once with UNSPECIFIED specs to get its natural height, then re-binds so
     * media rows already shown pick it up; later calls do nothing.
     */
    public void calcTextItemHeight(View childView) {
        if(textViewHeight <= 0){
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            childView.measure(spec, spec);
            this.textViewHeight = childView.getMeasuredHeight();
            notifyDataSetChanged();
        }
    }

    /**
     * Uses the literal title when present, otherwise the string resource id; it returns the text
     * so updateWidth can measure it.
     */
    private String setTitle(ChildViewHolder childHolder, ChildItem childItem) {
        String title;
        if(StringUtils.isNullOrEmpty(childItem.getTitle())) {
            title = context.getString(childItem.getTitleRes());
        } else {
            title = childItem.getTitle();
        }
        childHolder.titleText.setText(title);
        return title;
    }

    /**
     * The Paint is taken from the first title view measured and reused for all later labels, so
     * the measured widths match that view's text style.
     */
    private void updateWidth(ChildViewHolder childHolder, String title) {
        if(lastLabelBounds == null) {
            lastLabelBounds = new Rect();
        }
        if(lastLabelPaint == null) {
            lastLabelPaint = childHolder.titleText.getPaint();
        }
        lastLabelPaint.getTextBounds(title, 0, title.length(), lastLabelBounds);
        int size = lastLabelBounds.width();
        //Dodaj 16dp szerokości
        size += (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        if(labelsWidth < size) {
            labelsWidth = size;
        }
        childHolder.titleText.setMinWidth(labelsWidth);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Returns an empty list for null or blank input. The whole string is trimmed and blank entries
     * are skipped, but each kept entry is used untrimmed; for example " a.jpg;;b.jpg " yields the
     * files a.jpg and b.jpg under mainDir.
     */
    public static ArrayList<File> splitStringByCharToFile(String mainDir, String str, char splitter) {
        ArrayList<File> items;
        if(str == null || StringUtils.isNullOrEmpty(str.trim())) {
            items = new ArrayList<File>();
        } else {
            items = new ArrayList<File>();
            TextUtils.SimpleStringSplitter ss = new TextUtils.SimpleStringSplitter(splitter);
            ss.setString(str.trim());
            String item;
            while(ss.hasNext()) {
                item = ss.next();
                if(!StringUtils.isNullOrEmpty(item.trim())){
                    items.add(new File(mainDir, item));
                }
            }
        }
        return items;
    }

    /**
     * Without a feedback callback, the buttons still act but the dialog stays open.
     */
    protected void dismissDialog() {
        if(this.feedback != null) {
            feedback.dismissDialog();
        }
    }

    /**
     * Implemented by the owner of the dialog so the adapter can close it after a group button is
     * used.
     */
    public interface IdentifiedObjectsAdapterFeedback {
        void dismissDialog();
    }

    private class GroupViewHolder {
        public TextView groupText;
        public ImageButton editButton;
        public ImageButton removeButton;
        public ImageButton gotoButton;
    }

    /**
     * One holder type serves all four child layouts; only the fields for the inflated layout are
     * set, and titleText is set in every layout.
     */
    private class ChildViewHolder {
        public TextView valueText;
        public PhotoRowView photoRow;
        public MovieRowView movieRow;
        public AudioRowView audioRow;
        public TextView titleText;
    }

}

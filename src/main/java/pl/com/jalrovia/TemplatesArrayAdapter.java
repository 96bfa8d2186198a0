/*
 * Binds the templates list to rows of templates_list_row for the templates screen. Row count and
 * items are read straight from the templates field, so callers edit that list and then call
 * notifyDataSetChanged. Each row keeps its child views in a holder stored as the view's tag. Every
 * bind resets the row to collapsed, which is the state the screen's tap handler expands from.
 */
package pl.com.jalrovia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The type parameter is named TemplateItem and hides the real class, so getView casts to
 * pl.com.jalrovia.TemplateItem.
 */
public class TemplatesArrayAdapter<TemplateItem> extends ArrayAdapter<TemplateItem>{



    private final Context context;
    /**
     * The caller holds this same list and clears, refills and edits it directly.
     */
    ArrayList<TemplateItem> templates;
    /**
     * Type names, indexed by numeric type id.
     */
    ArrayList<String> templateType;
    /**
     * Header background set on every bind; colour value 0 is fully transparent.
     */
    static int color = 0;

    public TemplatesArrayAdapter(Context c, ArrayList<TemplateItem> t, ArrayList<String> tType) {
        super(c, android.R.layout.simple_list_item_multiple_choice, t);
        this.context = c;
        this.templates = t;
        this.templateType = tType;
    }

    @Override
    public int getCount() {
        return templates.size();
    }

    @Override
    public void remove(TemplateItem object) {
        super.remove(object);
    }

    public TemplateItem getItem(int i)
    {
        return templates.get(i);
    }

    public String getType(int i)
    {
        // i is a type id, so every stored type must be a valid index into templateType.
        return templateType.get(i);
    }

    @Override
    public void add(TemplateItem object) {
        super.add(object);
    }

    @Override
    public long getItemId(int position){
        // The position serves as the id, so ids shift when rows are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        //reuse views
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.templates_list_row, null);
            // configure view holder
            ViewHolderTemplates viewHolder = new ViewHolderTemplates();

            viewHolder.layout =  rowView.findViewById(R.id.rlOnListViewClickDetails);
            viewHolder.layoutHeader =  rowView.findViewById(R.id.rlOnListViewClick);
            viewHolder.number = rowView.findViewById(R.id.tvTemplateNumber);
            viewHolder.text = rowView.findViewById(R.id.tvTemplateText);
            viewHolder.type = rowView.findViewById(R.id.tvTemplateType);
            viewHolder.image = rowView.findViewById(R.id.ivExpandOrBasic);
            viewHolder.wholeText = rowView.findViewById(R.id.tvTemplateWholeText);

            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolderTemplates holder = (ViewHolderTemplates) rowView.getTag();

        // Row numbers shown to the user start at 1.
        holder.number.setText(String.valueOf(position + 1));
        holder.text.setText(String.valueOf(((pl.com.jalrovia.TemplateItem) templates.get(position)).getTemplateText()));
        holder.wholeText.setText(String.valueOf(((pl.com.jalrovia.TemplateItem) templates.get(position)).getTemplateText()));
        holder.image.setImageResource(R.drawable.ic_action_collapse);
        // Every bind collapses the row, so an expanded row that scrolls away and is reused comes
        // back collapsed.
        holder.layout.setVisibility(View.GONE);
        holder.layoutHeader.setBackgroundColor(color);
        int i = ((pl.com.jalrovia.TemplateItem) templates.get(position)).getTemplateType();
        // The type id picks the name; type 2, for example, shows "Typ: " followed by
        // templateType.get(2).
        holder.type.setText("Typ: " + this.getType(i));
        return rowView;
    }

    public class ViewHolderTemplates
    {
        public TextView number;
        public TextView text;
        public TextView wholeText;
        public TextView type;
        public ImageView image;
        public RelativeLayout layout;
        public RelativeLayout layoutHeader;
    }
}

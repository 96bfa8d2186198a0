/*
 * Shows the saved text templates in a list, loaded from NotesDatabase and limited to the type ids
 * in mFilterSelectedItems. A long press opens a popup that can return the template text to the
 * calling screen, open AddTemplate to edit it, or delete it after confirmation. A plain tap
 * expands one row at a time, tracked through selectedItem and the stored views of the expanded
 * row. The options menu opens a small dialog that starts AddTemplate for a new template or shows
 * FilterDialog. onActivityResult and setFilter keep the adapter's list in step with the database
 * after an add, an edit or a filter change.
 */
package pl.com.jalrovia;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class Templates extends ListActivity {
    /**
     * ADD_TEMPLATE and EDIT_TEMPLATE serve both as request codes for AddTemplate and as the result
     * codes onActivityResult branches on; USE_TEMPLATE is the result code handed back to this
     * screen's caller.
     */
    public final static int DELETE_TEMPLATE = 1;
    public final static int ADD_TEMPLATE = 2;
    public final static int EDIT_TEMPLATE = 3;
    public final static int USE_TEMPLATE = 4;

    /**
     * Gap between icon and title in the options dialog, in density-independent pixels;
     * ActionItemAdapter.getView converts it to pixels.
     */
    private static final float COMPOUND_DRAWABLE_PADDING_DIP = 6.0f;
    /**
     * Row order matters: onOptionsItemSelected maps index 0 to creating a template and index 1 to
     * the filter dialog.
     */
    private final static ActionItem[] actionItemsTemplates = {
            new ActionItem(R.drawable.content_new_dark, R.string.newTemplate),
            new ActionItem(R.drawable.filter, R.string.templatesFilter)
    };

    /**
     * Background colour last read from a tapped row. It is static, so every instance shares it,
     * and it is used to restore a header's colour when its row collapses.
     */
    static int color = 0;
    /**
     * Details panel of the currently expanded row; together with the header and arrow icon fields
     * it lets the next tap undo the expansion.
     */
    RelativeLayout visableLayout;					//na potrzeby rozwijania elementów
    RelativeLayout visableLayoutHeader;
    /**
     * Position of the expanded row, or -1 when no row is expanded.
     */
    public int selectedItem = -1;		//wybrany item rozwinięty (tylko 1 :P)
    /**
     * True until onCreate has read the filter once for this instance.
     */
    boolean declatarion = true;
    ImageView ivExpandOrBasic;
    /**
     * Launch extras. When non-null they supply the filter and make the first popup entry visible.
     */
    Bundle extras;
    protected Object mActionMode;

    TemplatesArrayAdapter<TemplateItem> adapter;
    /**
     * Type ids whose templates are shown; passed to NotesDatabase.getTemplates on every reload.
     */
    ArrayList<Integer> mFilterSelectedItems;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result code 0 is RESULT_CANCELED, so a cancelled AddTemplate leaves the list alone. The
        // branches below test resultCode, not requestCode.
        if(resultCode != 0)
        {
            String s = data.getExtras().getString("TemplateContent");
            int type = data.getExtras().getInt("TemplateTypeID");

            // A new template is listed only when its type passes the filter. The whole list is
            // then rebuilt rather than appended to.
            if(resultCode == ADD_TEMPLATE) {
                if(mFilterSelectedItems.contains(type) ) {
                    // Reloaded from the database so the new row carries its stored id.
                    NotesDatabase db = new NotesDatabase(this);
                    db.open();
                    adapter.templates.clear();
                    adapter.templates.addAll(db.getTemplates(mFilterSelectedItems));
                    db.close();
                    adapter.notifyDataSetChanged();
                }
            } else if(resultCode == EDIT_TEMPLATE && !mFilterSelectedItems.contains(type)) {
                // An edit that moved the template to a type outside the filter drops the row at
                // the position AddTemplate was given.
                int position = data.getExtras().getInt("TemplatePosition");
                TemplateItem removedItem = adapter.templates.get(position);
                adapter.templates.remove(removedItem);
                adapter.notifyDataSetChanged();
            } else if(resultCode == EDIT_TEMPLATE && mFilterSelectedItems.contains(type)){
                // If the type still passes the filter, the row at its old position is replaced
                // with a new item built from the returned id, text and type.
                int id = data.getExtras().getInt("TemplateID");
                TemplateItem newItem = new TemplateItem(id, s, type);
                int position = data.getExtras().getInt("TemplatePosition");
                adapter.templates.set(position, newItem);
                adapter.notifyDataSetChanged();
            }
            super.onActivityResult(requestCode, 0, data);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(declatarion){
            extras = getIntent().getExtras();

            if(extras != null){
                mFilterSelectedItems = new ArrayList<>(extras.getIntegerArrayList("Filter"));
            }
            else{
                // Without extras, every type id from 0 to 8 passes the filter.
                mFilterSelectedItems = new ArrayList<Integer>();
                mFilterSelectedItems.add(0);
                mFilterSelectedItems.add(1);
                mFilterSelectedItems.add(2);
                mFilterSelectedItems.add(3);
                mFilterSelectedItems.add(4);
                mFilterSelectedItems.add(5);
                mFilterSelectedItems.add(6);
                mFilterSelectedItems.add(7);
                mFilterSelectedItems.add(8);
            }

            declatarion = false;
        }
        // Declared final so the delete confirmation handler can reopen this same helper later; it
        // is closed as soon as the adapter is filled.
        final NotesDatabase db = new NotesDatabase(this);
        db.open();

        // getTemplates returns only rows whose type is in the filter. getTemplatesTypes supplies
        // the type names, which the adapter looks up by type id.
        adapter = new TemplatesArrayAdapter<>(this, db.getTemplates(mFilterSelectedItems), db.getTemplatesTypes());
        db.close();
        setListAdapter(adapter);

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id){

                // A new popup is built on each long press, anchored to the pressed row.
                PopupMenu popup = new PopupMenu(parent.getContext(), view);

                popup.getMenuInflater().inflate(R.menu.popup_templets, popup.getMenu());

                // Shows the first menu entry when the screen was opened with extras; without
                // extras that entry keeps the visibility given by the menu resource.
                if(extras != null){
                    popup.getMenu().getItem(0).setVisible(true);
                }

                // Reflection reaches the popup's private mPopup helper and calls its
                // setForceShowIcon(true) so menu icons are drawn. If the field or method is
                // absent, the exception is printed and the popup still shows, only without forced
                // icons.
                try {
                    Field[] fields = popup.getClass().getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popup);
                            Class<?> classPopupHelper = Class.forName(menuPopupHelper
                                    .getClass().getName());
                            Method setForceIcons = classPopupHelper.getMethod(
                                    "setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, true);
                            // Only one field can match, so the search stops there.
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
                    public boolean onMenuItemClick(MenuItem item){
                        int itemId = item.getItemId();

                        // position is captured from the long press, so each action works on the
                        // row that was pressed.
                        if(itemId == R.id.menuItemUseTemplate)
                        {
                            Intent resultIntent = new Intent();
                            // Only the text is returned under the "Template" key; the id and type
                            // are not included.
                            resultIntent.putExtra("Template", adapter.templates.get(position).text);
                            // The chosen text goes back to the caller.
                            setResult(USE_TEMPLATE, resultIntent);
                            finish();
                        }
                        else if(itemId == R.id.menuItemEditTemplate)
                        {
                            // AddTemplate receives id, list position, text, type id and type name.
                            // The returned data carries the position and new type back, so
                            // onActivityResult can update or drop this same row.
                            Intent editTemplate = new Intent(getApplicationContext(), AddTemplate.class);
                            TemplateItem template = (TemplateItem) parent.getItemAtPosition(position);
                            editTemplate.putExtra("TemplateID", template.templateID);
                            editTemplate.putExtra("TemplatePosition", position);
                            editTemplate.putExtra("TemplateContent", template.text);
                            editTemplate.putExtra("TemplateTypeID", template.type);
                            // The adapter writes the row's type label as "Typ: " followed by the
                            // name; substring(4) drops its first four characters.
                            editTemplate.putExtra("TemplateType", ((TextView)view.findViewById(R.id.tvTemplateType)).getText().toString().substring(4));
                            startActivityForResult(editTemplate, EDIT_TEMPLATE);
                            adapter.notifyDataSetChanged();
                        }
                        else if(itemId == R.id.menuItemDeleteTemplate)
                        {
                            // Use the Builder class for convenient dialog construction
                            AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());

                            String s = getResources().getString(R.string.delete_template_confirmation);
                            String itemText = parent.getItemAtPosition(position).toString();
                            // Message layout: confirmation text, a space, the item text in quotes,
                            // a space, then a question mark.
                            Spannable text = new SpannableString(s + " \"" + itemText + "\" ?");
                            // With L the length of s and n that of the item text, the quotes sit
                            // at L+1 and L+2+n. The colour span [L+1, L+3+n) therefore covers both
                            // quotes and the text, while the italic span [L+2, L+2+n) covers the
                            // text alone. For L=10 and the text "Hi", colour covers 11 to 15 and
                            // italics 12 to 14.
                            text.setSpan(new ForegroundColorSpan(Color.rgb(7, 112, 58)), s.length()+1, s.length() + 3 + itemText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            text.setSpan(new StyleSpan(Typeface.ITALIC), s.length()+2, s.length()+2 + itemText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            builder.setTitle(getResources().getString(R.string.delete_template));
                            builder.setMessage(text);
                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Reopens the helper captured in onCreate. The id is read
                                    // before the row is removed, and position is the one
                                    // long-pressed, so the list must not change between the press
                                    // and this confirmation.
                                    db.open();
                                    db.deleteTemplate(adapter.templates.get(position).templateID);
                                    adapter.templates.remove(position);
                                    adapter.notifyDataSetChanged();
                                    db.close();
                                }
                            });
                            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                            // Create the AlertDialog
                            AlertDialog alert = builder.create();
                            alert.show();
                        }

                        // Returning false marks the click as not consumed by this listener.
                        return false;
                    }
                });

                popup.show();

                // Returning true consumes the long press, so the ordinary item click does not also
                // fire.
                return true;
            }
        });

        //onItemClick na zwykłe rozwijanie Item'ów
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Only a plain colour background is remembered; any other drawable leaves the
                // previous colour value in place.
                Drawable background = view.getBackground();
                if (background instanceof ColorDrawable){
                    color = ((ColorDrawable) background).getColor();
                }

                if (selectedItem < 0)	//jeśli żaden item nie jest aktualnie rozwinięty
                {
                    // Expands the tapped row: shows its details panel, swaps in the expand icon,
                    // greys the header and stores the views so a later tap can undo this.
                    visableLayout =  view.findViewById(R.id.rlOnListViewClickDetails);
                    visableLayoutHeader = view.findViewById(R.id.rlOnListViewClick);
                    visableLayout.setVisibility(View.VISIBLE);
                    ivExpandOrBasic = view.findViewById(R.id.ivExpandOrBasic);
                    ivExpandOrBasic.setImageResource(R.drawable.ic_action_expand);
                    visableLayoutHeader.setBackgroundColor(Color.parseColor("#DBDBDB"));
                    selectedItem = position;
                    // Posted to the list's queue so the scroll runs after this click has been
                    // handled.
                    getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            getListView().smoothScrollToPosition(position);
                        }
                    });
                }
                else if(selectedItem == position && visableLayout.getVisibility() == View.VISIBLE)
                {
                    visableLayout.setVisibility(View.GONE);
                    // Restores the colour remembered from a row background, which was read from
                    // the row tapped just now.
                    visableLayoutHeader.setBackgroundColor(color);
                    ivExpandOrBasic.setImageResource(R.drawable.ic_action_collapse);

                    selectedItem = -1;
                    getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            getListView().smoothScrollToPosition(position);
                        }
                    });
                }
                else					//jeśli został kliknięty inny item, to jest on zwijany
                {
                    visableLayout.setVisibility(View.GONE);
                    visableLayoutHeader.setBackgroundColor(color);
                    ivExpandOrBasic.setImageResource(R.drawable.ic_action_collapse);

                    // After the old row is collapsed, the tapped row becomes the expanded one,
                    // just as in the first branch.
                    visableLayout = view.findViewById(R.id.rlOnListViewClickDetails);
                    visableLayoutHeader = view.findViewById(R.id.rlOnListViewClick);
                    visableLayoutHeader.setBackgroundColor(Color.parseColor("#DBDBDB"));
                    visableLayout.setVisibility(View.VISIBLE);
                    ivExpandOrBasic = view.findViewById(R.id.ivExpandOrBasic);
                    ivExpandOrBasic.setImageResource(R.drawable.ic_action_expand);

                    selectedItem = position;
                    getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            getListView().smoothScrollToPosition(position);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        MenuInflater inflater = getMenuInflater();
        // Fills the action bar from templates_menu; onOptionsItemSelected answers any of its
        // items.
        inflater.inflate(R.menu.templates_menu, menu1);
        return super.onCreateOptionsMenu(menu1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item opens the same dialog, because the chosen item is never inspected.
        // This local adapter hides the list adapter field inside this method.
        final ListAdapter adapter = new ActionItemAdapter(this, actionItemsTemplates);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0:    // New Template
                        Intent templates = new Intent(getApplicationContext(), AddTemplate.class);
                        // The request code ADD_TEMPLATE matches the result code that
                        // onActivityResult expects for a new template.
                        startActivityForResult(templates, ADD_TEMPLATE);
                        break;
                    case 1:    // Templates Filter
                        FilterDialog mTemplatesFilter = new FilterDialog(); //Tworze nowy obiekt dialogu 'FilterDialog'

                        // Pass the currently selected filter types as an argument.
                        Bundle selected = new Bundle();
                        selected.putIntegerArrayList("Selected", mFilterSelectedItems);
                        mTemplatesFilter.setArguments(selected);
                        // The dialog is shown with the filter title as its fragment tag.
                        mTemplatesFilter.show(getFragmentManager(), getResources().getString(R.string.templatesFilter));
                        break;
                }
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies a new set of type ids and reloads the list from the database.
     */
    public void setFilter(ArrayList<Integer> l)
    {
        // Mutual containsAll compares the lists as sets, ignoring order and repeats. For example,
        // [1, 2] and [2, 1, 1] count as unchanged, and only a toast is shown.
        if(l.containsAll(mFilterSelectedItems) && mFilterSelectedItems.containsAll(l)){
            Toast.makeText(getApplicationContext(),"Filtr nie został zmieniony", Toast.LENGTH_LONG).show();
        }
        else
        {
            // The filter is kept as a copy of l.
            mFilterSelectedItems = new ArrayList<>(l);
            // Clearing and refilling the adapter's own list, followed by a notify, keeps the same
            // adapter bound to the ListView.
            adapter.templates.clear();
            NotesDatabase db = new NotesDatabase(this);
            db.open();
            adapter.templates.addAll(db.getTemplates(mFilterSelectedItems));
            db.close();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Pairs a drawable resource id with a string resource id for one row of the options dialog.
     */
    public static class ActionItem {
        public final int imageResource;
        public final int titleResource;
        public ActionItem(int imageResource, int titleResource) {
            this.imageResource = imageResource;
            this.titleResource = titleResource;
        }
    }

    /**
     * List adapter for the options dialog that draws each ActionItem's icon to the left of its
     * title.
     */
    private class ActionItemAdapter extends ArrayAdapter<ActionItem> {

        public ActionItemAdapter(Context context, ActionItem[] actionItems) {
            // Built on the platform select_dialog_item layout; its text1 view holds both the title
            // and the icon.
            super(context, android.R.layout.select_dialog_item, android.R.id.text1, actionItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView handles view reuse and sets the text from toString. The lines after it
            // replace that text with the title resource and add the icon.
            View v = super.getView(position, convertView, parent);
            final TextView tv = v.findViewById(android.R.id.text1);
            final ActionItem actionItem = getItem(position);
            tv.setCompoundDrawablesWithIntrinsicBounds(actionItem.imageResource, 0, 0, 0);
            tv.setText(actionItem.titleResource);

            // Converts dip to pixels, rounding to nearest. At density 2.0, 6 × 2 + 0.5 = 12.5,
            // which truncates to 12 px; at density 1.5, 9.5 truncates to 9.
            final int dp5 = (int) (COMPOUND_DRAWABLE_PADDING_DIP * getResources().getDisplayMetrics().density + 0.5f);
            tv.setCompoundDrawablePadding(dp5);
            return v;
        }
    }
}

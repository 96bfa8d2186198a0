/*
 * Backs an editable list of point-style rules, where each row shows a preview of the rule's point
 * symbolizers (with an optional halo), its title and an options button. Row 0 is the catch-all
 * rule: it is labelled with a fixed string, it cannot be deleted, and when another rule is deleted
 * that rule's filter is merged back into row 0's filter. Each row's options dialog reports edit,
 * copy, paste or delete to one listener, which changes the shared list in place and then refreshes
 * the adapter. Paste transfers line, point and polygon symbolizers from the copied rule. The
 * context must be a LayerStyleActivity for editing to work.
 */
package pl.com.norveno.android.libs.mlas.style.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleActivity;
import pl.com.norveno.android.libs.mlas.activities.LayerStyleSinglePointLayout;
import pl.com.norveno.android.libs.mlas.dialogs.StyleOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.style.views.StylePointUniqueValuePreview;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.filter.BinaryComparisonOperator;
import pl.com.norveno.android.sld.filter.BinaryLogicOperator;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThan;
import pl.com.norveno.android.sld.filter.PropertyIsLessThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsNotEqualTo;

public class RulesPointsListAdapter extends ArrayAdapter<Rule> {

    /**
     * Keys used by the rows: RULE_NAME goes into the options dialog's arguments, and the other two
     * go into the Intent sent to the single-point editor.
     */
    public static String RULE_NAME = "rule_name";
    public static String EDITED_RULE = "edited_rule";
    public static String EDITED_RULE_POSITION = "edited_rule_position";

    Context context;

    /**
     * This is the list given to the ArrayAdapter superclass and held by the caller, so edits made
     * here change the caller's rules directly.
     */
    ArrayList<Rule> list;

    /**
     * When true, the title prefix stays hidden on rows after row 0.
     */
    boolean isUniqueStyle;

    /**
     * Holds the dialog most recently opened from any row, which each row's listener dismisses once
     * it has handled a choice.
     */
    StyleOptionsDialogFragment layerOptionsFragment;


    /**
     * Holds the rule chosen with Copy and is shared by all rows so it can be pasted into a
     * different row. It stays null until the first Copy, and until then Paste only shows a toast.
     * It keeps the rule object itself, so the source's state at paste time is what gets
     * transferred.
     */
    private Rule copy = null;


    public RulesPointsListAdapter(Context context, ArrayList<Rule> list, boolean isUniqueStyle) {
        super(context, R.layout.layer_style_point_unique_value, list);
        this.context = context;
        this.list = list;
        this.isUniqueStyle = isUniqueStyle;
    }


    /**
     * Called after paste and delete change list in place, so every row is rebuilt from the current
     * rules.
     */
    public void updateRuleList() {
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Rule getItem(int position) {
        return list.get(position);
    }

    /**
     * Inflates a new row on every call and ignores rowView. It fills the preview and title from
     * the rule at position, then binds the options button and the preview to that index.
     */
    @Override
    public View getView(final int position, View rowView, ViewGroup parent) {

        final int pos = position;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.layer_style_point_unique_value, null);

        final ViewHolder holder = new ViewHolder();

        holder.preview = (StylePointUniqueValuePreview) view.findViewById(R.id.style_unique_point_preview);
        holder.name = (TextView) view.findViewById(R.id.style_unique_point_name);
        holder.namePrefix = (TextView) view.findViewById(R.id.style_unique_point_title_prefix);
        holder.options = (ImageButton) view.findViewById(R.id.style_unique_point_options_button);

        view.setTag(holder);

        // With two or more point symbolizers, the first is drawn as a halo behind the second. With
        // one, the halo is switched off. Any symbolizer after the second is not drawn.
        if (list.get(position).getPointSymbolizers().size() > 1) {
            holder.preview.setHaloSymbolizer(list.get(position).getPointSymbolizers().get(0));
            holder.preview.setPointSymbolizer(list.get(position).getPointSymbolizers().get(1));
            holder.preview.setHalo(true);
        } else if (list.get(position).getPointSymbolizers().get(0) != null){
            holder.preview.setPointSymbolizer(list.get(position).getPointSymbolizers().get(0));
            holder.preview.setHalo(false);
        }

        // Row 0 is the catch-all rule, so its prefix is hidden and a fixed label replaces its
        // title.
        if (position == 0) {
            holder.namePrefix.setVisibility(View.GONE);
            holder.name.setText(getContext().getString(R.string.style_unique_values_others));
        } else {
            // The prefix label shows on other rows only when isUniqueStyle is false.
            holder.namePrefix.setVisibility((isUniqueStyle ? View.GONE : View.VISIBLE));
            holder.name.setText(list.get(position).getTitle());
        }


        // Handles this row's dialog choice. pos is captured, so the listener works on the index
        // the row had when getView ran.
        final StyleOptionsDialogFragment.Listener optionsListener = new StyleOptionsDialogFragment.Listener() {
            @Override
            public void returnData(int result) {
                // Opens the single-point editor with the rule's point symbolizers and its index,
                // and the result returns to LayerStyleActivity under EDIT_RULE_REQUEST. The cast
                // needs getPointSymbolizers to return an ArrayList at runtime.
                if (result == R.id.style_options_edit) {
                    // Edytuj parametry stylu
                    Intent i = new Intent(getContext(), LayerStyleSinglePointLayout.class);
                    i.putParcelableArrayListExtra(EDITED_RULE, (ArrayList<PointSymbolizer>) list.get(pos).getPointSymbolizers());
                    // Przekaż pozycję obiektu który ma zostać zaaktualizowany
                    i.putExtra(EDITED_RULE_POSITION, pos);
                    ((LayerStyleActivity) context).startActivityForResult(i, LayerStyleActivity.EDIT_RULE_REQUEST);
                } else if (result == R.id.style_options_copy) {
                    // Przekazanie referencji obiektu źródłowego
                    copy = list.get(pos);
                } else if (result == R.id.style_options_paste) {
                    if (copy == null) {
                        Toast.makeText(context, R.string.style_unable_to_paste, Toast.LENGTH_LONG).show();
                    } else {

                        // Pasting a rule onto itself is skipped, because clearing the target first
                        // would empty the source before it is read.
                        if (copy != list.get(pos)) {

                            // MultiLineSymbolizer
                            if (copy.getLineSymbolizers() != null) {
                                // Each of the three symbolizer groups is replaced only when the
                                // copied rule's group is non-null; otherwise the target keeps its
                                // own group. The target's title and filter are never changed.
                                list.get(pos).clearLineSymbolizers();
                                for (LineSymbolizer lineSymbolizer : copy.getLineSymbolizers()) {
                                    list.get(pos).addLineSymbolizer(lineSymbolizer);
                                }
                            }

                            // MultiPointSymbolizer
                            if (copy.getPointSymbolizers() != null) {
                                list.get(pos).clearPointSymbolizers();
                                for (PointSymbolizer pointSymbolizer : copy.getPointSymbolizers()) {
                                    list.get(pos).addPointSymbolizer(pointSymbolizer);
                                }
                            }

                            // MultiPolygonSymbolizer
                            if (copy.getPolygonSymbolizers() != null) {
                                list.get(pos).clearPolygonSymbolizers();
                                for (PolygonSymbolizer polygonSymbolizer : copy.getPolygonSymbolizers()) {
                                    list.get(pos).addPolygonSymbolizer(polygonSymbolizer);
                                }
                            }

                            // Aktualizuj listę zasad
                            updateRuleList();
                        }
                    }

                } else if (result == R.id.style_options_delete) {

                    if (position == 0) {
                        // Usuwanie tego nie ma sensu
                        Toast.makeText(context, R.string.style_unable_to_delete, Toast.LENGTH_LONG).show();
                    } else {

                        // Rule 0's first expression selects the delete mode. If it is a
                        // PropertyIsNotEqualTo, rule 0 lists the values it excludes, and deleting
                        // a rule removes the matching exclusions. For example, if rule 0 holds
                        // type != X and type != Y and the deleted rule holds type == Y, only type
                        // != X stays.
                        if (list.get(0).getRuleFilterExpression1().getAnyExpressions().get(0) instanceof  PropertyIsNotEqualTo) {
                            // Matches are collected first and removed after both loops, so rule
                            // 0's expression list is not changed while it is being iterated.
                            ArrayList<BinaryComparisonOperator> toRemove = new ArrayList<BinaryComparisonOperator>();

                            for (BinaryComparisonOperator operator : list.get(pos).getRuleFilterExpression1().getBinaryComparisonOperators()) {
                                if (operator instanceof PropertyIsEqualTo) {
                                    // Szukaj w reguła zerowej
                                    for (BinaryComparisonOperator tmp : list.get(0).getRuleFilterExpression1().getAnyExpressions()) {
                                        if (tmp instanceof PropertyIsNotEqualTo) {
                                            // PropertyIsEqualTo, PropertyName i PropertyValue muszą się równać
                                            if (operator.getPropertyName().equals(tmp.getPropertyName())
                                                    && operator.getPropertyValue().equals(tmp.getPropertyValue())) {
                                                // Usuń PropertyIsNotEqualTo z reguły zerowej
                                                toRemove.add(tmp);
                                            }
                                        }
                                    }
                                }
                            }

                            // Wykonaj usuwanie
                            for (BinaryComparisonOperator remove : toRemove) {
                                list.get(0).getRuleFilterExpression1().getAnyExpressions().remove(remove);
                            }

                        } else {
                            // Otherwise the deleted rule's range comparisons are ORed into rule
                            // 0's own filter, so the features it matched fall back to the
                            // catch-all rule.
                            FilterExpression filtr = list.get(0).getRuleFilterExpression1();
                            filtr.addBinaryLogicOperator(BinaryLogicOperator.OR);

                            // Counts the deleted rule's LessThanOrEqualTo and GreaterThan
                            // comparisons. A count of one adds that comparison directly, and a
                            // higher count groups the comparisons together.
                            int i = 0;
                            for (BinaryComparisonOperator tmp : list.get(pos).getRuleFilterExpression1().getAnyExpressions()) {
                                if (tmp instanceof PropertyIsLessThanOrEqualTo
                                        || tmp instanceof PropertyIsGreaterThan
                                        || tmp instanceof PropertyIsLessThanOrEqualTo) {
                                    i++;
                                }
                            }

                            FilterExpression expression = new FilterExpression();

                            for (BinaryComparisonOperator tmp : list.get(pos).getRuleFilterExpression1().getAnyExpressions()) {
                                if (tmp instanceof PropertyIsLessThanOrEqualTo
                                        || tmp instanceof PropertyIsGreaterThan
                                        || tmp instanceof PropertyIsLessThanOrEqualTo) {
                                    // With two comparisons such as > 5 and <= 15, they go into
                                    // expression and are ORed in as (> 5 AND <= 15). With exactly
                                    // one, it is added straight to rule 0's filter.
                                    if (i > 1) {
                                        expression.addBinaryComparisonOperator(tmp);
                                    } else {
                                        filtr.addBinaryComparisonOperator(tmp);
                                    }
                                }
                            }

                            if (i > 1) {
                                expression.addBinaryLogicOperator(BinaryLogicOperator.AND);
                                filtr.addExpression(expression);
                            }

                            // filtr is rule 0's own filter object, and here it is assigned back to
                            // rule 0 after being extended.
                            list.get(0).setFilter(filtr);
                        }

                        // Usuń regułę
                        list.remove(pos);

                        // With only rule 0 left there is nothing for it to exclude, so its filter
                        // is removed.
                        if (list.size() == 1) {
                            // Dla ostatnich dwóch reguł usuwamy także filtr
                            list.get(0).setFilter(null);
                        }

                        // Usuń widok z listy
                        updateRuleList();
                    }

                }
                // Runs for every choice, including Copy, so the dialog always closes after the
                // listener acts.
                layerOptionsFragment.dismiss();
            }
        };


        // Every tap creates a new dialog carrying the rule title under RULE_NAME and keeps it in
        // layerOptionsFragment, so the listener can dismiss it. The context must be an Activity
        // for the cast.
        holder.options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle args = new Bundle();
                args.putString(RULE_NAME, list.get(pos).getTitle());

                layerOptionsFragment = new StyleOptionsDialogFragment();

                layerOptionsFragment.setListener(optionsListener);

                layerOptionsFragment.setArguments(args);
                layerOptionsFragment.show(((Activity) context).getFragmentManager(), "dialog");

            }
        });

        // Tapping the preview has the same effect as the Edit option: it opens the single-point
        // editor with the same extras.
        holder.preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edytuj parametry stylu
                Intent i = new Intent(getContext(), LayerStyleSinglePointLayout.class);
                i.putParcelableArrayListExtra(EDITED_RULE, (ArrayList<PointSymbolizer>) list.get(pos).getPointSymbolizers());
                // Przekaż pozycję obiektu który ma zostać zaaktualizowany
                i.putExtra(EDITED_RULE_POSITION, pos);
                ((LayerStyleActivity) context).startActivityForResult(i, LayerStyleActivity.EDIT_RULE_REQUEST);
            }
        });

        return view;
    }


    /**
     * Groups the child views that getView looks up for one row, and getView attaches it to that
     * row as its tag.
     */
    class ViewHolder {

        StylePointUniqueValuePreview preview;
        TextView name;
        TextView namePrefix;
        ImageButton options;

    }

}

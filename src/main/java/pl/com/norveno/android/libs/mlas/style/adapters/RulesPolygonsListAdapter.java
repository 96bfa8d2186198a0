/*
 * Shows a list of SLD polygon style rules, one row per rule, each with a style preview, a title
 * and an options button. getView builds every row from scratch, sets up the preview from the
 * rule's first one or two polygon symbolizers, and attaches a per-row listener to the options
 * dialog and the preview. The listener edits, copies, pastes or deletes rules by changing the
 * shared list in place and then refreshing the list view. Position 0 holds the "others" rule,
 * whose filter takes back the conditions of any deleted rule. Editing is started through
 * LayerStyleActivity.startActivityForResult, so the context must be that activity.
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
import pl.com.norveno.android.libs.mlas.activities.LayerStyleSinglePolygonLayout;
import pl.com.norveno.android.libs.mlas.dialogs.StyleOptionsDialogFragment;
import pl.com.norveno.android.libs.mlas.style.views.FillStyle;
import pl.com.norveno.android.libs.mlas.style.views.LineStyle;
import pl.com.norveno.android.libs.mlas.style.views.StylePolygonUniqueValuePreview;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.filter.BinaryComparisonOperator;
import pl.com.norveno.android.sld.filter.BinaryLogicOperator;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThan;
import pl.com.norveno.android.sld.filter.PropertyIsLessThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsNotEqualTo;

public class RulesPolygonsListAdapter extends ArrayAdapter<Rule> {
    
    /**
     * Holds a row's child views and is stored as the row's tag; getView fills a new one on every
     * call.
     */
    class ViewHolder {
        StylePolygonUniqueValuePreview preview;
        TextView name;
        TextView namePrefix;
        ImageButton options;
    }
    Context context;
    
    /**
     * The same list given to the superclass; getCount, getItem and the dialog actions read and
     * change it directly.
     */
    ArrayList<Rule> list;
    boolean isUniqueStyle;
    /**
     * Rule picked with the copy option; it is held as an adapter field, so a paste on any row can
     * use it. It stores the rule object itself.
     */
    private Rule copy = null;
    
    /**
     * Key for the dialog argument that carries the rule title.
     */
    public static String RULE_NAME = "rule_name";
    /**
     * Intent extra key for the edited rule's symbolizer list.
     */
    public static String EDITED_RULE = "edited_rule";
    /**
     * Intent extra key for the edited rule's index, so the result can be matched to its row.
     */
    public static String EDITED_RULE_POSITION = "edited_rule_position";
    
    /**
     * The most recently shown options dialog; each options click replaces it, and the listener
     * dismisses it after handling any choice.
     */
    StyleOptionsDialogFragment layerOptionsFragment;
    
    public RulesPolygonsListAdapter(final Context context, final ArrayList<Rule> list, final boolean isUniqueStyle) {
        super(context, R.layout.layer_style_poligon_unique_value, list);
        this.context = context;
        this.list = list;
        this.isUniqueStyle = isUniqueStyle;
    }

    /**
     * Call after changing the list so the ListView redraws its rows.
     */
    public void updateRuleList() {
        notifyDataSetChanged();
    }
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Rule getItem(final int position) {
		return list.get(position);
	}

    @Override
	public View getView(final int position, View rowView, final ViewGroup parent) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and the passed-in view is replaced.
        rowView = inflater.inflate(R.layout.layer_style_poligon_unique_value, null);

		final ViewHolder holder = new ViewHolder();
		holder.preview = (StylePolygonUniqueValuePreview) rowView.findViewById(R.id.style_unique_polygon_preview);
		holder.namePrefix = (TextView) rowView.findViewById(R.id.style_unique_poligon_title_prefix);
		holder.name = (TextView) rowView.findViewById(R.id.style_unique_polygon_name);
		holder.options = (ImageButton) rowView.findViewById(R.id.style_unique_poligon_options_button);

        rowView.setTag(holder);
        // A rule needs at least one symbolizer. With exactly one, it is drawn alone. Otherwise the
        // first symbolizer is drawn as an underlay and the second as the main layer; any
        // symbolizers after the second are ignored.
        if(list.get(position).getPolygonSymbolizers().size()==1 ){
	        holder.preview.setPolygonSymbolizer( list.get(position).getPolygonSymbolizers().get(0) );
	        
	        // Fill style is chosen in priority order: none, then pattern, and solid otherwise.
	        if (list.get(position).getPolygonSymbolizers().get(0).hasNoFill())
	            holder.preview.setFillStyle(FillStyle.NONE);
	        else if (list.get(position).getPolygonSymbolizers().get(0).hasPatternFill())
	            holder.preview.setFillStyle(FillStyle.PATTERN);
	        else
	            holder.preview.setFillStyle(FillStyle.SOLID);

	        // Stroke style is chosen as none, then solid, and plain dashed otherwise.
	        if (list.get(position).getPolygonSymbolizers().get(0).hasNoStroke())
	            holder.preview.setStrokeStyle(LineStyle.NONE);
	        else if (list.get(position).getPolygonSymbolizers().get(0).hasSolidStroke())
	            holder.preview.setStrokeStyle(LineStyle.SOLID);
	        else
	            holder.preview.setStrokeStyle(LineStyle.DASHED);	        
        }else{
	        holder.preview.setPolygonUnderlineSymbolizer( list.get(position).getPolygonSymbolizers().get(0));
	        holder.preview.setPolygonSymbolizer( list.get(position).getPolygonSymbolizers().get(1));
	        
	        if (list.get(position).getPolygonSymbolizers().get(1).hasNoFill())
	            holder.preview.setFillStyle(FillStyle.NONE);
	        else if (list.get(position).getPolygonSymbolizers().get(1).hasPatternFill())
	            holder.preview.setFillStyle(FillStyle.PATTERN);
	        else
	            holder.preview.setFillStyle(FillStyle.SOLID);

	        // Same checks on the second symbolizer, but the fallback is DASHED_WITH_COLOR for
	        // layered rules.
	        if (list.get(position).getPolygonSymbolizers().get(1).hasNoStroke())
	            holder.preview.setStrokeStyle(LineStyle.NONE);
	        else if (list.get(position).getPolygonSymbolizers().get(1).hasSolidStroke())
	            holder.preview.setStrokeStyle(LineStyle.SOLID);
	        else
	            holder.preview.setStrokeStyle(LineStyle.DASHED_WITH_COLOR);
        }
        
        // Row 0 is the catch-all rule, so it shows fixed localized text and no prefix. Other rows
        // show the prefix only when isUniqueStyle is false.
        if(position == 0){
            holder.namePrefix.setVisibility(View.GONE);
            holder.name.setText(getContext().getString(R.string.style_unique_values_others));
        }else{
            holder.namePrefix.setVisibility((isUniqueStyle) ? View.GONE : View.VISIBLE);
            holder.name.setText(list.get(position).getTitle());
        }
        // A new listener is made for each row, and it captures that row's position.
        StyleOptionsDialogFragment.Listener listener = new StyleOptionsDialogFragment.Listener() {
            
            @Override
            public void returnData(final int result) {
               if(result==R.id.style_options_edit){
                   final Intent i = new Intent(getContext(), 
                        LayerStyleSinglePolygonLayout.class);
                   // The cast needs getPolygonSymbolizers to return an ArrayList; any other List
                   // type throws ClassCastException.
                   i.putParcelableArrayListExtra(EDITED_RULE, (ArrayList<PolygonSymbolizer>) list.get(position).getPolygonSymbolizers());
                   i.putExtra(EDITED_RULE_POSITION, position);
                   ((LayerStyleActivity)context).startActivityForResult(i, LayerStyleActivity.EDIT_RULE_REQUEST); 
               }else if(result==R.id.style_options_copy){
                   copy = list.get(position);                   
               }else if(result==R.id.style_options_paste){
                   // Pasting with nothing copied shows a toast. Pasting onto the copied rule
                   // itself is skipped, because clearing the target first would empty the source
                   // before the loop reads it.
                   if(copy == null){
                       Toast.makeText(context, R.string.style_unable_to_paste, Toast.LENGTH_LONG).show();
                   }else if(copy!=list.get(position)){
                   // If the copied rule has a null symbolizer list, the target is left unchanged
                   // but the list still refreshes.
                   if(copy.getPolygonSymbolizers()!=null){
                       list.get(position).clearPolygonSymbolizers();                           
                       for(PolygonSymbolizer p: copy.getPolygonSymbolizers()){
                           list.get(position).addPolygonSymbolizer(p);
                       }
                   }
                   updateRuleList();
                   }                   
               }else if (result==R.id.style_options_delete){
                   // The "others" rule at row 0 cannot be deleted.
                   if(position == 0){
                       Toast.makeText(context, R.string.style_unable_to_delete, Toast.LENGTH_LONG).show();
                   }else{
                       // Hand the deleted rule's conditions back to the "others" rule at position 0
                	   FilterExpression filtr =null;
                       // A not-equal first term means unique-value mode, where rule 0 excludes
                       // each listed value. For example, if rule 0 has name != A and name != B,
                       // deleting the rule name = A leaves only name != B, so A falls back to
                       // "others".
                       if(list.get(0).getRuleFilterExpression1().getAnyExpressions().get(0) instanceof PropertyIsNotEqualTo){                           
                           // Matches are collected first and removed afterwards, because the inner
                           // loop iterates the same list they are removed from.
                           ArrayList<BinaryComparisonOperator> toRemove = new ArrayList<BinaryComparisonOperator>();
                           for(BinaryComparisonOperator exp : list.get(position).getRuleFilterExpression1().getBinaryComparisonOperators()){                               
                               if(exp instanceof PropertyIsEqualTo){
                                   for(BinaryComparisonOperator tmp: list.get(0).getRuleFilterExpression1().getAnyExpressions()){
                                       if(tmp instanceof PropertyIsNotEqualTo ){
                                           if(exp.getPropertyName().equals(tmp.getPropertyName())  ){
                                               if(exp.getPropertyValue().equals(tmp.getPropertyValue()))
                                               {
                                                   toRemove.add(tmp);
                                               }
                                           } 
                                       }
                                   }
                               }
                           }
                           for(BinaryComparisonOperator exp : toRemove){                               
                               list.get(0).getRuleFilterExpression1().getAnyExpressions().remove(exp);
                           }
                       }else{
                           // Range mode: the deleted rule's bounds are ORed onto rule 0's existing
                           // filter.
                           filtr = list.get(0).getRuleFilterExpression1();
                           filtr.addBinaryLogicOperator(BinaryLogicOperator.OR);                           
                           // Counts the range bounds in the deleted rule.
                           int i=0;
                           for(BinaryComparisonOperator tmp: list.get(position).getRuleFilterExpression1().getAnyExpressions()){  
                               if(tmp instanceof PropertyIsLessThanOrEqualTo || tmp instanceof PropertyIsGreaterThan){
                                   i++;
                               }
                           }
                           FilterExpression expression = new FilterExpression();                       
                           for(BinaryComparisonOperator tmp: list.get(position).getRuleFilterExpression1().getAnyExpressions()){                           
                               if(tmp instanceof PropertyIsLessThanOrEqualTo || tmp instanceof PropertyIsGreaterThan){                                   
                                   // For two bounds, such as > 10 and <= 20 (i = 2), the bounds
                                   // are grouped into a nested AND expression. For a single bound
                                   // (i = 1), the bound is added straight to rule 0's filter after
                                   // the OR.
                                   if(i>1){
                                       expression.addBinaryComparisonOperator(tmp);
                                   }else{
                                       filtr.addBinaryComparisonOperator(tmp);
                                   }
                               }                           
                           }
                           if(i>1){
                               expression.addBinaryLogicOperator(BinaryLogicOperator.AND);
                               filtr.addExpression(expression );
                           }                       
                           // Writes the filter object that was changed above back to rule 0.
                           list.get(0).setFilter( filtr );
                       }
                       
                       // The rule is removed only after the merge, because the merge reads the
                       // rule through position.
                       list.remove(position);
                       // When only the "others" rule is left, its filter is cleared, so it has no
                       // filter at all.
                       if(list.size()==1){
                           list.get(0).setFilter(null);
                       }
                       updateRuleList();
                   }
               }
               
               // Runs after every choice, including the ones that only show a toast.
               layerOptionsFragment.dismiss();
            }
        };
        
        // Opens a new options dialog titled with this rule's name. Casting context to Activity
        // gives access to its FragmentManager.
        holder.options.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(final View view) {
                final Bundle args = new Bundle();
                args.putString(RULE_NAME, list.get(position).getTitle());
                layerOptionsFragment = new StyleOptionsDialogFragment();
                layerOptionsFragment.setListener(listener);
                layerOptionsFragment.setArguments(args);
                layerOptionsFragment.show(((Activity)context).getFragmentManager(), "dialog");
            }
        });
        // Tapping the preview opens the same editor as the edit option, with the same extras and
        // request code.
        holder.preview.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(getContext(),LayerStyleSinglePolygonLayout.class);
                i.putParcelableArrayListExtra(EDITED_RULE, (ArrayList<PolygonSymbolizer>) list.get(position).getPolygonSymbolizers());
                i.putExtra(EDITED_RULE_POSITION, position);
                ((LayerStyleActivity)context).startActivityForResult(i, LayerStyleActivity.EDIT_RULE_REQUEST);
            }
        });
        return(rowView);
    }
}

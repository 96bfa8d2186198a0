/*
 * List adapter offering a fixed palette of color ramps, each drawn as a left-to-right gradient.
 * The constructor turns every row of the colors table into a GradientDrawable in the same order. A
 * list position therefore indexes both getItem and getColorAtPosition. getView paints that
 * drawable as the background of the row's ImageView, and callers can read the raw colors for the
 * chosen row.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import pl.com.norveno.android.libs.commons.R;

public class GradientArrayAdapter extends ArrayAdapter<GradientDrawable>
{


	ArrayList<GradientDrawable> list;
	Context context;
	
	/**
	 * Each row lists color stops from left to right: the first 14 are two-color pairs and the
	 * remaining 10 carry 3 to 11 stops, giving 24 entries.
	 */
	int[][] colors = {
			{Color.BLUE,Color.RED},
			{Color.RED,Color.BLUE},
			{Color.WHITE,Color.RED},
			{Color.RED,Color.WHITE},
			{Color.WHITE,Color.BLUE},
			{Color.BLUE,Color.WHITE},
			{Color.WHITE,Color.YELLOW},
			{Color.YELLOW,Color.WHITE},
			{Color.WHITE,Color.MAGENTA},
			{Color.MAGENTA,Color.WHITE},
			{Color.WHITE,Color.GREEN},
			{Color.GREEN,Color.WHITE},
			{Color.WHITE,Color.CYAN},
			{Color.CYAN,Color.WHITE},
			{Color.rgb(165,0,38),Color.rgb(255,255,191),Color.rgb(49,54,149)},
			{Color.rgb(165,0,38),Color.rgb(215,48,39),Color.rgb(244,109,67),Color.rgb(253,174,97),Color.rgb(254,224,144),Color.rgb(255,255,191),Color.rgb(224,243,248  ),Color.rgb(171,217,233)},
			{Color.rgb(127,59,8),Color.rgb(248,248,248),Color.rgb(45,0,75)},
			{Color.rgb(84,28,5),Color.rgb(245,245,245),Color.rgb(0,60,48)},
			{Color.rgb(64,0,75),Color.rgb(247,247,247),Color.rgb(0,68,27)},
			{Color.rgb(142,1,82),Color.rgb(247,247,247),Color.rgb(39,100,25)},
			{Color.rgb(103,0,31),Color.rgb(247,247,247),Color.rgb(5,48,97)},
			{Color.rgb(103,0,31),Color.rgb(255,255,255),Color.rgb(26,26,26)},
			{Color.rgb(165,0,38),Color.rgb(244,109,67),Color.rgb(254,224,144),Color.rgb(224,243,248),Color.rgb(116,173,209),Color.rgb(49,54,149)},
			{Color.rgb(158,1,66),Color.rgb(213,62,79),Color.rgb(244,109,67),Color.rgb(253,174,97),Color.rgb(254,224,139),Color.rgb(255,255,191),Color.rgb(230,245,152),Color.rgb(171,221,164),Color.rgb(102,194,165),Color.rgb(50,136,189),Color.rgb(94,79,162)}


		};


	public GradientArrayAdapter(Context context)
	{
		super(context, R.layout.gradient_picker_list_item2);

		// This local hides the field until the assignment below.
		ArrayList<GradientDrawable> list=new ArrayList<GradientDrawable>();
		for (int[] c : colors)
		{
			list.add(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, c));
		}

		this.list=list;
		this.context=context;
	}
	/**
	 * Returns the table's own array for that position, not a copy; a position outside 0..23 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int[] getColorAtPosition(int position)
	{
		return colors[position];
	}

	@Override
	public int getCount(){
		// Taken from the drawable list, which has one entry per colors row.
		return list.size();
	}

	public GradientDrawable getItem(int position){
		return list.get(position);
	}

	/**
	 * Caches the row's ImageView so recycled rows skip the lookup by id.
	 */
	class ViewHolder
	{
		public ImageView rowView;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent){

		View view = convertView;            
		if (view == null) {
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.gradient_picker_list_item, null, false);
			ViewHolder vh=new ViewHolder();
			vh.rowView=(ImageView)view.findViewById(R.id.ivTest);
			// setBackground exists from API 16; older systems use the deprecated
			// setBackgroundDrawable to the same effect.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
				vh.rowView.setBackground(list.get(position));
			} else {
				vh.rowView.setBackgroundDrawable(list.get(position));
			}
			view.setTag(vh);
		}
		else
		{
			// A recycled row may still show another position's gradient, so the background is set
			// again here.
			ViewHolder vh=(ViewHolder)view.getTag();

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
				vh.rowView.setBackground(list.get(position));
			} else {
				vh.rowView.setBackgroundDrawable(list.get(position));
			}
		}
		return view;
	}
}

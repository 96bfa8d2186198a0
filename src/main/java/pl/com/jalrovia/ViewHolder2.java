/*
 * Holds the child views of one list row (layouts, check box, texts, date and images) so an adapter
 * can reuse them.
 */
package pl.com.jalrovia;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ViewHolder2
{	 
 	public RelativeLayout layout;
	public RelativeLayout layoutHeader;
 	public CheckBox checkBox;
	public TextView text;
	public TextView wholeText;
	public TextView date;
	public ImageView image;
	public ImageView imageInfo;
}

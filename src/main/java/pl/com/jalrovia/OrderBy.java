/*
 * Lets the user pick one of four list sort orders and returns the chosen index to the caller. The
 * index arrives in the orderOption extra and is shown as text. A single-choice dialog changes it,
 * and Save sends it back under the same key with result code 3. Cancel leaves without setting a
 * result.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

public class OrderBy extends Activity implements View.OnClickListener {

	TextView tvOrder;
	ArrayList<String> orderbyOptions;
	Bundle extras;
	ArrayList<Integer> list;
	/**
	 * -1 means nothing is chosen: the dialog then shows no checked item, and Save returns -1.
	 */
	int orderOption = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_by);
		
		orderbyOptions = new ArrayList<String>();
		orderbyOptions.add(getResources().getString(R.string.OrderByOption1));
		orderbyOptions.add(getResources().getString(R.string.OrderByOption2));
		orderbyOptions.add(getResources().getString(R.string.OrderByOption3));
		orderbyOptions.add(getResources().getString(R.string.OrderByOption4));
				
		tvOrder = (TextView)findViewById(R.id.tvOrderBy);
		tvOrder.setOnClickListener(this);
		
		extras = getIntent().getExtras();
		if(extras != null) {
			// getInt returns 0 when the key is missing, so any extras at all select the first
			// option by default; the index must lie in 0 to 3 or get throws.
			orderOption = extras.getInt("orderOption");
			tvOrder.setText(orderbyOptions.get(orderOption).toString());		    
		}	
		
		Button bSave = (Button)findViewById(R.id.bSaveOrder);
		bSave.setOnClickListener(this);		
		Button bCancel = (Button)findViewById(R.id.bCancelOrder);
		bCancel.setOnClickListener(this);		
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.bSaveOrder) {
			Intent resultIntent = new Intent();

			resultIntent.putExtra("orderOption",orderOption);
			
			// Result code 3 carries the index picked in the dialog, or the one received if the
			// dialog was not used.
			setResult(3,resultIntent);
			onBackPressed();
		} else if(v.getId() == R.id.tvOrderBy) {
			final ArrayAdapter<String> orderAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_single_choice,orderbyOptions);
			final AlertDialog order = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.tvOrderBy))
					.setSingleChoiceItems(orderAdapter, orderOption, null)
					.setNegativeButton(getResources().getString(android.R.string.cancel), null)
					.create();

			order.getListView().getCheckedItemIds();
			order.getListView().setItemsCanFocus(true);
			// The handler records the tapped index, updates the label and closes the dialog at
			// once, so no confirm button is needed; the cancel button keeps the earlier choice.
			order.getListView().setOnItemClickListener( new AdapterView.OnItemClickListener() {

			    @Override
			    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					tvOrder.setText(orderAdapter.getItem(position));
					orderOption = position;
					order.dismiss();
			    }
			});
			order.show();
		} else if(v.getId() == R.id.bCancelOrder) {
			onBackPressed();
		} 		
	}	
}

/*
 * Records a storage control note for one sub-stock of wood. onCreate reads stock ids, plan fields
 * and the control length, width and height from the intent extras, and fetches the sub-stock's
 * begin and stock quantities from the forest database. It shows a volume computed from the control
 * dimensions beside a weight field prefilled with the begin quantity, plus their difference.
 * Editing any dimension recomputes the weight and the difference through three matching watchers.
 * Save writes a text note and both quantities through NotesDatabase and then leaves via
 * onBackPressed; cancel leaves without writing.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.sql.SQLException;

import pl.com.norveno.android.libs.forestinfo.data.access.DatabaseOpenHelper;
import pl.com.norveno.android.libs.forestinfo.data.models.CWoodPos;

public class NoteStorageControl extends Activity implements View.OnClickListener {
	
	Button bSave;
	Button bCancel;
	EditText etStorageControlLength;
	EditText etStorageControlWidth;
	EditText etStorageControlHeight;
	EditText etStorageControlWeight;
	TextView tvStorageControlWeightROD;
	TextView tvStorageControlDifference;
	String address;
	String stockId;
	String orgDocument;
	String subStockId;
	String planPos;
	String planType;
	String groupOfActivities;
	/**
	 * stockQuantity and beginQuantity stay 0 when the query finds no row or fails, and each stays
	 * 0 when its column is null.
	 */
	float stockQuantity;
	float beginQuantity;
	float controlLenght;
	float controlWidth;
	float controlHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_storage_control);
		
		Intent i = getIntent();
		Bundle b = i.getExtras();
		
		// A missing string key yields null and a missing float key yields 0.
		address = b.getString("addressForest");
		stockId = b.getString("StockId");
		orgDocument = b.getString("orgDocument");
		subStockId = b.getString("subStockId");
		planPos = b.getString("Plan");
		planType = b.getString("PlanType");
		groupOfActivities = b.getString("GroupOfActivities");
		controlLenght = b.getFloat("controlLenght");
		controlWidth = b.getFloat("controlWidth");
		controlHeight = b.getFloat("controlHeight");
		// The harvested and the stock quantity of the sub-stock, read from the forest database in
		// extra dbPath.
		try {
			DatabaseOpenHelper dbo = new DatabaseOpenHelper(b.getString("dbPath"), 17);
			// The two placeholders are bound to stockId and subStockId. getFirstResult returns the
			// first row's columns as strings, or null when no row matches.
			String[] qty = dbo.getDao(CWoodPos.class).queryRaw("SELECT begin_qty, stock_qty FROM c_wood_pos WHERE stock_nr=? AND sub_stock_nr=?",
					stockId, subStockId).getFirstResult();
			dbo.close();
			if (qty != null) {
				// Columns arrive as text and are parsed here.
				beginQuantity = qty[0] != null ? Float.parseFloat(qty[0]) : 0f;
				stockQuantity = qty[1] != null ? Float.parseFloat(qty[1]) : 0f;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		if (b!=null){
			TextView subStock = (TextView) findViewById(R.id.tvStorageControlNr);
			subStock.setText(String.valueOf(subStockId));
			
			TextView stock = (TextView) findViewById(R.id.tvStorageControlArticle);
			stock.setText("");
			
			etStorageControlLength = (EditText) findViewById(R.id.etStorageControlLength);
			// Each dimension field gets its text before its watcher is attached, so the initial
			// fill triggers no recompute while the later fields are still unbound.
			etStorageControlLength.setText(String.valueOf(controlLenght));
			etStorageControlLength.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					 String lenght = etStorageControlLength.getText().toString();
				     String width = etStorageControlWidth.getText().toString();
				     String heigth = etStorageControlHeight.getText().toString();
				     
				     // The recompute runs only when all three fields are filled and parse as
				     // numbers (a comma is taken as the decimal point); otherwise it is skipped.
				     if(!lenght.isEmpty() && !width.isEmpty() && !heigth.isEmpty()){
				     	try {
				     	// Volume is length times width/100 times height times 0.67, shown with two
				     	// decimals: 10, 50 and 2 give 10*0.5*2*0.67 = 6.70. The difference is the
				     	// reference in tvStorageControlWeightROD minus this weight. Both are
				     	// reparsed with comma turned to point, because %.2f follows the default
				     	// locale and may write a decimal comma. For example, 6.50 and 5.00 print
				     	// as 1.5.
				     	double newQuantity = (Float.parseFloat(lenght.replace(",", "."))*Float.parseFloat(width.replace(",", "."))/100)*Float.parseFloat(heigth.replace(",", "."))*0.67;
				     	etStorageControlWeight.setText(String.format("%.2f", newQuantity));
				     	// A NumberFormatException from any parse abandons the rest of the update,
				     	// leaving any field already set in this pass as it is.
				     	float beginQuanaitty = Float.parseFloat(tvStorageControlWeightROD.getText().toString().replaceAll(",", "."));
				     	float diff = Float.parseFloat(etStorageControlWeight.getText().toString().replaceAll(",", "."));
				     	tvStorageControlDifference.setText(String.valueOf(beginQuanaitty-diff));
				     	} catch (NumberFormatException e) {
				     	}
				     }
				}
			});
			
			etStorageControlWidth = (EditText) findViewById(R.id.etStorageControlWidth);
			etStorageControlWidth.setText(String.valueOf(controlWidth));
			etStorageControlWidth.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					 String lenght = etStorageControlLength.getText().toString();
				     String width = etStorageControlWidth.getText().toString();
				     String heigth = etStorageControlHeight.getText().toString();
				     
				     if(!lenght.isEmpty() && !width.isEmpty() && !heigth.isEmpty()){
					     	try {
					     	double newQuantity = Float.parseFloat(lenght.replace(",", "."))*(Float.parseFloat(width.replace(",", "."))/100)*Float.parseFloat(heigth.replace(",", "."))*0.67;
					     	etStorageControlWeight.setText(String.format("%.2f", newQuantity));
					     	float beginQuanaitty = Float.parseFloat(tvStorageControlWeightROD.getText().toString().replaceAll(",", "."));
					     	float diff = Float.parseFloat(etStorageControlWeight.getText().toString().replaceAll(",", "."));
					     	tvStorageControlDifference.setText(String.valueOf(beginQuanaitty-diff));
					     	} catch (NumberFormatException e) {
					     	}
					     }
				}
			});
			
			etStorageControlHeight = (EditText) findViewById(R.id.etStorageControlHeight);
			etStorageControlHeight.setText(String.valueOf(controlHeight));
			etStorageControlHeight.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					 String lenght = etStorageControlLength.getText().toString();
				     String width = etStorageControlWidth.getText().toString();
				     String heigth = etStorageControlHeight.getText().toString();
				     
				     if(!lenght.isEmpty() && !width.isEmpty() && !heigth.isEmpty()){
					     	try {
					     	double newQuantity = Float.parseFloat(lenght.replace(",", "."))*(Float.parseFloat(width.replace(",", "."))/100)*Float.parseFloat(heigth.replace(",", "."))*0.67;
					     	etStorageControlWeight.setText(String.format("%.2f", newQuantity));
					     	float beginQuanaitty = Float.parseFloat(tvStorageControlWeightROD.getText().toString().replaceAll(",","."));
					     	float diff = Float.parseFloat(etStorageControlWeight.getText().toString().replaceAll(",", "."));
					     	tvStorageControlDifference.setText(String.valueOf(beginQuanaitty-diff));
					     	} catch (NumberFormatException e) {
					     	}
					     }
				}
			});
			
			tvStorageControlWeightROD = (TextView) findViewById(R.id.tvStorageControlWeightROD);
			// Reference volume from the extras' dimensions; no shown code sets it afterwards, and
			// the watchers only read it. For example, 4, 25 and 3 give 4*0.25*3*0.67 = 2.01.
			tvStorageControlWeightROD.setText(String.format("%.2f", controlLenght*(controlWidth/100)*controlHeight*0.67));
			
			etStorageControlWeight = (EditText) findViewById(R.id.etStorageControlWeight);
			// Prefilled with the begin quantity from the database, not with the computed volume;
			// only a dimension edit replaces it.
			etStorageControlWeight.setText(String.valueOf(beginQuantity));
			
			tvStorageControlDifference = (TextView) findViewById(R.id.tvStorageControlDifference);
			// Initial difference is the reference volume minus the begin quantity. For example,
			// 2.01 and 1.5 give about 0.51, printed as a float string rather than rounded to two
			// decimals.
			float beginQuanaitty = Float.parseFloat(tvStorageControlWeightROD.getText().toString().replaceAll(",", "."));
	     	float diff = Float.parseFloat(etStorageControlWeight.getText().toString().replaceAll(",", "."));
			tvStorageControlDifference.setText(String.valueOf(beginQuanaitty-diff));
			
			TextView textViewConversion = (TextView) findViewById(R.id.tvStorageControlConversion);
			// Shows the 0.67 factor used in every volume computation here.
			textViewConversion.setText(String.valueOf(0.67));
			
			bSave = (Button) findViewById(R.id.bSaveNoteStoragControl);
			bSave.setOnClickListener(this);
			bCancel = (Button) findViewById(R.id.bCancelNoteStorageControl);
			bCancel.setOnClickListener(this);
			}
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.bSaveNoteStoragControl:
			NotesDatabase notesDatabase =  new NotesDatabase(this);
			notesDatabase.open();
			// The note lists the stock number, begin quantity and the weight field's current text.
			// The control dimensions come from the extras, not from the edited fields.
			String note = "Sztuka nr " + stockId + "\nMasa pozyskana: " + beginQuantity + "\nMasa pomierzona: " + etStorageControlWeight.getText().toString() + "\nPomiar kontrolny(d\u0142.,sz.,wys.): "
					+ controlLenght +"/"+ controlWidth + "/" + controlHeight;
			// Three text arguments are passed as empty strings, and both database quantities are
			// stored alongside the note.
			notesDatabase.addNoteToStorage(address, note, "", "", planPos, planType, groupOfActivities , stockId, "" ,subStockId, beginQuantity, stockQuantity);
			// Closed right after the single insert, before leaving the screen.
			notesDatabase.close();
			
			onBackPressed();
			break;
			
		case R.id.bCancelNoteStorageControl:
			
			onBackPressed();
			break;
			
		
		}
		
	}

}

/*
 * Lets the user pick export options, then writes the chosen notes to an Excel workbook in the
 * background and opens it in a viewer app. onCreate fills three option lists and shows the current
 * pick of each; onClick opens a single-choice dialog per option and stores the picked index in a
 * static field. Saving runs an AsyncTask that reads notes from NotesDatabase into one flat list of
 * strings. It lays that list out as rows of 7 or 9 cells, writes an .xls file, and reports an
 * error as a toast or opens the file on success.
 */
package pl.com.jalrovia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Export extends Activity implements View.OnClickListener {
	TextView tvExportNoteRange, tvExportStructure, tvExportHeader;
	ArrayList<String> fileStructure, header;
	ArrayList<String> noteType; 
	EditText etExportFileName;
	/**
	 * These indexes are static, so the last choices stay in effect for later instances of this
	 * screen in the same process, and onCreate uses them to set the initial labels.
	 */
	static int noteRange = 0;
	static int noteStructure = 0;
	static int noteHeader = 0;
	Bundle extras;
    ArrayList<Integer> list;
    File file = null;
    private static final String MIME_EXCEL = "application/vnd.ms-excel";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export);
		
        extras = getIntent().getExtras();
        if(extras != null) {
        	// Note ids passed by the caller; they are read only when the range index is 0.
        	list = extras.getIntegerArrayList("List");
        }
        
        etExportFileName = (EditText) findViewById(R.id.etExportFileName); 
        
		NotesDatabase db = new NotesDatabase(this);
        db.open();
        		
		noteType = new ArrayList<String>(db.getTemplatesTypes());
		// Index 0 of the template types is replaced by a label meaning the caller's current list,
		// so range 0 selects the ids in the "List" extra and any other index selects a template
		// type by position.
		noteType.set(0, "Aktualna lista");
		db.close();
		
		tvExportNoteRange = (TextView) findViewById(R.id.tvExportNoteRange);
		tvExportNoteRange.setText(noteType.get(noteRange));
		tvExportNoteRange.setOnClickListener(this);
		
		fileStructure = new ArrayList<String>();
		fileStructure.add("Kolumny z danymi");
		fileStructure.add("Wszystkie kolumny");
		
		tvExportStructure = (TextView) findViewById(R.id.tvExportStructure);
		tvExportStructure.setText(fileStructure.get(noteStructure));
		tvExportStructure.setOnClickListener(this);
		
		header = new ArrayList<String>();
		header.add("Tak");
		header.add("Nie");
		
		tvExportHeader = (TextView) findViewById(R.id.tvExportHeader);
		tvExportHeader.setText(header.get(noteHeader));
		tvExportHeader.setOnClickListener(this);
		
		Button bSave = (Button) findViewById(R.id.bSaveExport);
		bSave.setOnClickListener(this);
		
		Button bCancel = (Button) findViewById(R.id.bCancelExport);
		bCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The three option views share one pattern: a single-choice dialog preselected with the
		// stored index, whose row click saves the new index, updates the label and closes the
		// dialog.
		if(v.getId() == R.id.tvExportNoteRange) {
			final ArrayAdapter<String> rangeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, noteType);

			final AlertDialog range = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.tvTemplatesRange))
					.setSingleChoiceItems(rangeAdapter, noteRange, null)
					.setNegativeButton(getResources().getString(android.R.string.cancel), null).create();

			range.getListView().getCheckedItemIds();

			range.getListView().setItemsCanFocus(true);

			// The dialog gets a null choice listener, so this list-level listener is what reacts
			// to a tap; without it, picking a row would neither record the index nor close the
			// dialog.
			range.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
					tvExportNoteRange.setText(rangeAdapter.getItem(position));
					noteRange = position;
					range.dismiss();
				}
			});

			range.show();
		} else if (v.getId() == R.id.tvExportStructure) {
			final ArrayAdapter<String> structureAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, fileStructure);

			final AlertDialog structure = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.export_structure))
					.setSingleChoiceItems(structureAdapter, noteStructure, null)
					.setNegativeButton(getResources().getString(android.R.string.cancel), null).create();

			structure.getListView().getCheckedItemIds();

			structure.getListView().setItemsCanFocus(true);

			structure.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
					tvExportStructure.setText(structureAdapter.getItem(position));
					noteStructure = position;
					structure.dismiss();
				}
			});

			structure.show();
		} else if (v.getId() == R.id.tvExportHeader) {
			final ArrayAdapter<String> headerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, header);

			final AlertDialog header = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.export_header))
					.setSingleChoiceItems(headerAdapter, noteHeader, null)
					.setNegativeButton(getResources().getString(android.R.string.cancel), null).create();

			header.getListView().getCheckedItemIds();

			header.getListView().setItemsCanFocus(true);

			header.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
					tvExportHeader.setText(headerAdapter.getItem(position));
					noteHeader = position;
					header.dismiss();
				}
			});

			header.show();
		} else if (v.getId() == R.id.bCancelExport) {
			onBackPressed();
		} else if (v.getId() == R.id.bSaveExport) {
			// An empty file name is rejected before any work starts, because the name becomes the
			// file's base name.
			if (!etExportFileName.getText().toString().isEmpty()) {
				export();
			} else {
				Toast.makeText(this, getString(R.string.export_put_file_name), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void export() {
			AsyncTask<Integer, Void, ExportResult> asyncTask = new AsyncTask<Integer, Void, ExportResult>() {
				ProgressDialog pd;
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					
					pd = new ProgressDialog(Export.this);
					pd.setTitle("Proszę czekać");
					pd.setMessage("Eksportuję...");
					// Not cancelable, so the user cannot leave the progress dialog while the
					// background work runs; onPostExecute dismisses it.
					pd.setCancelable(false);
					pd.show();
				}
				
				@Override
				protected ExportResult doInBackground(Integer... params) {
					
					NotesDatabase db = new NotesDatabase(Export.this);
					db.open();
					
					ArrayList<String> content = new ArrayList<>();
					
					// Both branches yield one flat list holding a fixed count of values per note,
					// in column order, which the sheet loop below depends on.
					if (noteRange == 0) {
						for (int i = 0; i < list.size(); i++) {
							content.add(db.getType(list.get(i)));
							content.add(db.getCategory(list.get(i)));
							content.add(db.getTitle(list.get(i)));
							content.add(db.getOwnerString(list.get(i)));
							content.add(db.getPriceString(list.get(i)));
							content.add(db.getQuantityString(list.get(i)));
							content.add(db.getNote(list.get(i)));
							
							// Any structure other than index 0 adds two more values per note,
							// making 9 per note instead of 7.
							if (noteStructure != 0) {
								content.add(db.getTfs(list.get(i)));
								content.add(db.getDate(list.get(i)));
							}						
						}
					} else {
						// The same template list is fetched again and indexed by the stored range,
						// so the position chosen in the dialog maps to its template type.
						content = db.getAll(db.getTemplatesTypes().get(noteRange), noteStructure != 0);
					}
					
					db.close();
					
					// Only its success message is used, for the result returned after the file is
					// written.
					ExportResult exportResult = new ExportResult(null, false, getString(R.string.export_success));
					
					HSSFWorkbook hwb = new HSSFWorkbook();
					
					HSSFSheet sheet = hwb.createSheet("new_sheet");
					
					// Each note takes 7 columns, or 9 when all columns are exported
					for (int i = 0; i < content.size() / (noteStructure == 0 ? 7 : 9); i++) {
						// When the header option is index 0, row 0 is kept for headings and data
						// starts at row 1. Example with 7 columns and 21 values: three data rows
						// at rows 1 to 3. Values past the last full group of 7 or 9 are not
						// written, because the loop count uses integer division.
						Row row = sheet.createRow(i + (noteHeader == 0 ? 1 : 0));
						for (int j = 0; j < (noteStructure == 0 ? 7 : 9); j++) {
							Cell cell0 = row.createCell(j);
							
							// The value for row i and column j sits at j + i * width; with width
							// 7, row 2 column 3 reads index 17. Both a null value and the text
							// "null" become an empty cell.
							if (content.get(j + (i * (noteStructure == 0 ? 7 : 9))) == null) {
								cell0.setCellValue("");
							} else if (content.get(j + (i * (noteStructure == 0 ? 7 : 9))).equals("null")) {
								cell0.setCellValue("");
							} else {
								// Columns 3 to 5 are stored as numbers when the text parses as a
								// double; anything that fails to parse is kept as text.
								if (j == 3 || j == 4 || j == 5) {
									try {
										double result = Double.parseDouble(content.get(j + (i * (noteStructure == 0 ? 7 : 9))));
										cell0.setCellValue(result);
									} catch (Exception e) {
										cell0.setCellValue(content.get(j + (i * (noteStructure == 0 ? 7 : 9))));
									}
								} else {
									cell0.setCellValue(content.get(j + (i * (noteStructure == 0 ? 7 : 9))));
								}
							}
						}
					}
			 
					// The heading row is written after the data, into row 0, which the data loop
					// left free.
					if (noteHeader == 0) {
						Row row = sheet.createRow(0);
						for (int h = 0; h < (noteStructure == 0 ? 7 : 9); h++) {
							Cell cellb = row.createCell(h);
							if (h == 0) {
								cellb.setCellValue(getString(R.string.heading_type));
							} else if (h == 1) {
								cellb.setCellValue(getString(R.string.heading_categories));
							} else if (h == 2) {
								cellb.setCellValue(getString(R.string.heading_title));
							} else if (h == 3) {
								cellb.setCellValue(getString(R.string.heading_prices));
							} else if (h == 4) {
								cellb.setCellValue(getString(R.string.heading_outlets));
							} else if (h == 5) {
								cellb.setCellValue(getString(R.string.heading_quantities));
							} else if (h == 6) {
								cellb.setCellValue(getString(R.string.heading_note));
							} else if (h == 7) {
								cellb.setCellValue(getString(R.string.heading_tfs));
							} else if (h == 8) {
								cellb.setCellValue(getString(R.string.heading_handle_time));
							}
						}
					}
			 
					File file = null;
					
					try {
						file = new File(Environment.getExternalStorageDirectory() + "/notes/"
								+ etExportFileName.getText().toString() + ".xls");
			 
						// An existing file with this name is deleted and created again, so the
						// export replaces it rather than failing.
						if (file.exists()) {
							file.delete();
							file.createNewFile();
						}
						
						// Creates the notes folder if needed; without it, opening the stream would
						// throw FileNotFoundException, which is returned as an error result.
						file.getParentFile().mkdirs();
						FileOutputStream fileOut1;
			 
						fileOut1 = new FileOutputStream(file);
						hwb.write(fileOut1);
						fileOut1.close();
			 
					} catch (FileNotFoundException e) {
						// Write failures are returned as an error result with the exception
						// message, so the UI thread can show them instead of opening a file.
						return new ExportResult(null, true, e.getMessage());
					} catch (IOException e) {
						return new ExportResult(null, true, e.getMessage());
					}
					
					return new ExportResult(file, false, exportResult.getInformation());
				}
				
				@Override
				protected void onPostExecute(ExportResult result) {
					super.onPostExecute(result);
					// Runs on the UI thread once the work has finished, whether it succeeded or
					// failed, so the progress dialog is always closed here.
					pd.dismiss();
					
					if(result.isError()) {
						Toast.makeText(Export.this, result.getInformation(), Toast.LENGTH_LONG).show();
					} else {
						// On success the viewer is launched first and this screen is closed
						// afterwards; on error the screen stays open so the user can change the
						// name or options.
						openWithAppForContent(result.getFile());
						
						finish();
					}
				}
				
				private void openWithAppForContent(File fileWithinMyDir) {
				    Intent myIntent = new Intent(Intent.ACTION_VIEW);
				    // The file is shared through the app's FileProvider authority with a temporary
				    // read grant, so another app can open it without direct access to the path. If
				    // no app handles the Excel type, a toast is shown instead.
				    Uri uri = FileProvider.getUriForFile(Export.this, BuildConfig.APPLICATION_ID + ".fileProvider", fileWithinMyDir);
				    myIntent.setDataAndType(uri, MIME_EXCEL);
				    myIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				    try {
				        startActivity(myIntent);
				    } catch (ActivityNotFoundException e) {
				        Toast.makeText(Export.this, "No Application Available to View Excel", Toast.LENGTH_SHORT).show();
				    }
				}
			};
			asyncTask.execute();
	}
}

/*
 * Shows the saved text templates of one type, read from NotesDatabase, and hands the chosen
 * template's text back to the calling activity. onCreate loads the list for the type given in the
 * "TemplateType" extra and installs two handlers. A tap returns the text with result USE_TEMPLATE
 * and closes the screen. A long press opens a popup to edit the template in AddTemplate or to
 * delete it after confirmation. onActivityResult then updates the shared adapter list from what
 * AddTemplate returns, and the options menu starts AddTemplate for a new template.
 */
package pl.com.jalrovia;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class TemplatesToPosition extends ListActivity {
	
	/**
	 * ADD_TEMPLATE and EDIT_TEMPLATE serve both as request codes and as the result codes that
	 * onActivityResult branches on, so AddTemplate must finish with one of them; USE_TEMPLATE is
	 * the result sent to the caller with the "Template" extra.
	 */
	public static final int ADD_TEMPLATE = 0x0002;
	public static final int EDIT_TEMPLATE = 0x0003;
	public static final int USE_TEMPLATE = 0x0004;

	/**
	 * Radio button of the last tapped row, kept so that the next tap can uncheck it first.
	 */
	RadioButton rbTemplate;
	/**
	 * Type id whose templates are listed; results for another type (other than 0) are not shown
	 * here.
	 */
	int mTemplateType;
	TemplatesToPositionArrayAdapter<TemplateItem> adapter;	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
			// Branches on resultCode rather than requestCode; a cancelled child leaves the list as
			// it is.
			if (resultCode != RESULT_CANCELED)
			{
				String s = data.getExtras().getString("TemplateContent");
				int type = data.getExtras().getInt("TemplateTypeID");		
				if (resultCode == ADD_TEMPLATE)
				{
					// A type of 0 also counts as a match and triggers the reload.
					if (mTemplateType == type || type == 0)
					{		
						// Reloaded from the database so the new row carries its stored id.
						NotesDatabase db = new NotesDatabase(this);
						db.open();
						adapter.templates.clear();
						adapter.templates.addAll(db.getTemplatesToPosition(mTemplateType));
						db.close();
						adapter.notifyDataSetChanged();
					}
				}
				else
				 if (resultCode == EDIT_TEMPLATE)
				 {
					 // The edited template is still of this type, so it is replaced in place at
					 // the position sent with the edit request.
					 if (mTemplateType == type || type == 0)
					 {
						 int id = data.getExtras().getInt("TemplateID");
						 TemplateItem tmp = new TemplateItem(id, s,type);
						 int position = data.getExtras().getInt("TemplatePosition");						
						 // TemplatePosition must still be a valid index, since ArrayList.set
						 // throws when it is out of range.
						 adapter.templates.set(position, tmp);
						 adapter.notifyDataSetChanged();
					 }
					 else
					 {
						 // The edited template no longer matches this type, so drop it from the list
						 int position = data.getExtras().getInt("TemplatePosition");
						 int ID = data.getExtras().getInt("TemplateID");
						 TemplateItem tmp = adapter.templates.get(position);
						 // Removing from templates changes the adapter's data, because the same
						 // list was handed to ArrayAdapter.
						 adapter.templates.remove(tmp);
						 adapter.notifyDataSetChanged();
					 }
				 }
				super.onActivityResult(requestCode, RESULT_CANCELED, data);
		}
		
	}
	
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
		    MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.templates, menu);
	        super.onCreateOptionsMenu(menu);
	        return true;
	    }
	
	@Override
		public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle presses on the action bar items
	        int itemId = item.getItemId();
			if (itemId == R.id.action_add_template) {
	            Intent templates = new Intent(this, AddTemplate.class);
		        startActivityForResult(templates, ADD_TEMPLATE);
	        }
	        return super.onOptionsItemSelected(item); 
	    }
	

	/**
	 * ShowTemplates is a type parameter, not a class; the activity always uses it with
	 * TemplateItem, and getView casts on that basis.
	 */
	public class TemplatesToPositionArrayAdapter<ShowTemplates> extends ArrayAdapter<ShowTemplates> {
		   private final Context context;
		   /**
		    * Same list object as the ArrayAdapter's backing list, so the activity edits it
		    * directly and then calls notifyDataSetChanged.
		    */
		   ArrayList<ShowTemplates> templates;
		   public TemplatesToPositionArrayAdapter(Context context, ArrayList<ShowTemplates> items) {
		     super(context, android.R.layout.simple_list_item_multiple_choice, items);
		     this.context=context;
		     this.templates=items;		   
		     
		   }

		  public int getCount() {
		     return templates.size();
		   }
		  public void remove(ShowTemplates object) {
		        super.remove(object);
		    }
		  public ShowTemplates getItem(int position) {
		     return templates.get(position);
		   }

		  public void add(ShowTemplates object) {
		      super.add(object);
		  }
		  /**
		   * Returns the row position as the id, not the template's stored id.
		   */
		  public long getItemId(int position) {
		     return position;
		   }

		   /**
		    * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
		    */
		   class ViewHolderTemplates
		   { 
			   	RadioButton radio;
				TextView text;
		   }
	
		   public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null)
		       {
				LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(             
					      Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.templates_to_position_list_row, null); 
		    	  ViewHolderTemplates holder=new ViewHolderTemplates(); 
		    	  holder.text=(TextView) convertView.findViewById(R.id.tvTemplateText);
		    	  holder.radio=(RadioButton) convertView.findViewById(R.id.rbTemplate);		    	  
		     	  convertView.setTag(holder);
			 }
			 final ViewHolderTemplates holder=(ViewHolderTemplates) convertView.getTag();
			 holder.text.setText(String.valueOf(((TemplateItem) templates.get(position)).getTemplateText()));
			 // Rows are recycled, so each bound row starts unchecked.
			 holder.radio.setChecked(false);
			 // Tapping the radio itself returns the same result as tapping the row, in case the
			 // button takes the touch before the list.
			 holder.radio.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
						holder.radio.setChecked(true);						
						
						Intent resultIntent = new Intent();
						resultIntent.putExtra("Template", adapter.templates.get(position).text);
						setResult(USE_TEMPLATE, resultIntent);		
				    	finish();
				    }
				});
			 							
			return convertView;
		   }
		  }
	 
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 Bundle extras = getIntent().getExtras();
		 // With no extras the list gets no adapter and no tap handler.
		 if (extras != null) {
			 	mTemplateType = extras.getInt("TemplateType");
		        final NotesDatabase db = new NotesDatabase(this);
		        db.open();
		        adapter = new TemplatesToPositionArrayAdapter<TemplateItem>(this, db.getTemplatesToPosition(mTemplateType));
				db.close();
			    setListAdapter(adapter);		
			    getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    	@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {			      	
			    		// Unchecks the earlier row before checking the tapped one.
			    		if (rbTemplate != null)
			    		{
			    			rbTemplate.setChecked(false);	    			
			    		}
			    		rbTemplate = (RadioButton) view.findViewById(R.id.rbTemplate);
			    		rbTemplate.setChecked(true);
			    		
			    		Intent resultIntent = new Intent();
			    		resultIntent.putExtra("Template", adapter.templates.get(position).text);
			    		setResult(USE_TEMPLATE, resultIntent);
			    		finish();
					}
				});
			    		    			    
		 }	
		 // One database helper shared by the edit and delete handlers, each opening and closing it
		 // around its own use.
		 final NotesDatabase db = new NotesDatabase(this);	
		 getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			  
			 @Override				
			public boolean onItemLongClick(final AdapterView<?> parent, View view, final int position,
					long id) {
			        PopupMenu popup = new PopupMenu(parent.getContext(), view);
			        popup.getMenuInflater().inflate(R.menu.popup_templets, popup.getMenu());

			        // Force the popup menu to show its icons
			        try {
			            // Finds the popup's private mPopup helper by reflection and calls
			            // setForceShowIcon(true) on it; any failure is caught and printed, and the
			            // menu then shows without icons.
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
			                    break;
			                }
			            }
			        } catch (Exception e) {
			            e.printStackTrace();
			        }
			        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			            public boolean onMenuItemClick(MenuItem item) {			               			            	
			            	int itemId = item.getItemId();
			            	
			            	if (itemId == R.id.menuItemEditTemplate) {
			            		Intent editTemplate = new Intent(getApplicationContext(), AddTemplate.class);
		            			TemplateItem templ = (TemplateItem)parent.getItemAtPosition(position);
		            			editTemplate.putExtra("TemplateID", templ.templateID);
		            			editTemplate.putExtra("TemplatePosition", position);
		            			editTemplate.putExtra("TemplateContent", templ.text);
		            			editTemplate.putExtra("TemplateTypeID", templ.type);
		            			db.open();		       
		            			// The type name is fetched with the id plus one.
		            			editTemplate.putExtra("TemplateType", db.getTemplateType(templ.type+1));
		            			// startActivityForResult returns at once, so the database closes
		            			// before the editor runs; its answer arrives in onActivityResult
		            			// as EDIT_TEMPLATE.
		            			startActivityForResult(editTemplate, EDIT_TEMPLATE);
		            			db.close();
		            			adapter.notifyDataSetChanged();
		            		}
		            		else if (itemId == R.id.menuItemDeleteTemplate) {
			                	AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());			
								String t = getResources().getString(R.string.delete_template_confirmation);
								// Uses the item's toString text as the name shown in the prompt.
								String nn = parent.getItemAtPosition(position).toString();		
			                	Spannable sb = new SpannableString(t+" \"" + nn+"\" ?");
			                	
			                	// The text is t, a space, a quote, nn, a quote and " ?". With t
			                	// "Delete" (6) and nn "ab", the color covers indexes 7 to 10, the
			                	// name with both quotes, and the italic covers 8 to 9, the name
			                	// alone.
			                	sb.setSpan(new ForegroundColorSpan(Color.rgb(7, 112, 58)), t.length()+1, t.length() + 3+nn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);            	 
			                	sb.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), t.length()+2, t.length()+2+nn.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			                	builder.setTitle(getResources().getString(R.string.delete_template));
			                	builder.setMessage(sb);
			                	
			                	builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			                		@Override
									public void onClick(DialogInterface arg0, int arg1) {
			            					db.open();		       
			            					// Deletes the row by its stored templateID, then
			            					// removes the same index from the list so the screen
			            					// matches the table.
			            					db.deleteTemplate(adapter.templates.get(position).templateID);
			            					adapter.templates.remove(position);
			            					adapter.notifyDataSetChanged();
			            					db.close();	
				                	}
			                	});
			                	builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				                	@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										 dialog.dismiss();
				                	}
			                	});
			                    AlertDialog alert = builder.create();
			                    alert.show();
			                }
			            	// Returns false, so the menu click is not reported as handled.
			            	return false;
			            }
			            
			        });

			        
			        popup.show();
			        
			        // Returning true consumes the long press, so the ordinary item click, which
			        // would finish the screen, does not fire.
			        return true;
			    
			}
		 });
	}

	
}

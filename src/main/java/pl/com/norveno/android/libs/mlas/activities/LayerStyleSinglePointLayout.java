/*
 * Edits the style of one point rule, made of either a point symbol alone or a halo symbol drawn
 * under it, and returns the result to the caller. onCreate reads the symbolizer list from the
 * saved state or the launching intent, makes a halo symbolizer if there is none, wires the views
 * and fills them through updatePreview. The size bar, colour dialogs, halo checkbox and mark
 * chooser then change the two shared symbolizers in place and redraw the preview. Save sends back
 * the halo (only when enabled) and then the point, with the rule position; Cancel just closes.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.adapters.RulesPointsListAdapter;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserScroll;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserView;
import pl.com.norveno.android.libs.mlas.style.views.PointSymbolOptionPreview;
import pl.com.norveno.android.libs.mlas.style.views.StylePointPreview;
import pl.com.norveno.android.sld.PointSymbolizer;

import yuku.ambilwarna.AmbilWarnaDialog;

public class LayerStyleSinglePointLayout extends Activity implements OptionChooserScroll.OnOptionChangedListener, View.OnClickListener,
CompoundButton.OnCheckedChangeListener{

	/**
	 * Extra key under which the symbolizer list is read from the intent and kept in the saved
	 * state; EDITED_RULE_POSITION does the same for the rule index.
	 */
	public static String EDITED_RULE = "edited_rule";
	public static String EDITED_RULE_POSITION = "edited_rule_position";

	Bundle extras;
	private CheckBox haloToggle;
	private OptionChooserScroll symbolMark;
	private View symbolColorView;
	private View haloColorView;
	private SeekBar symbolSize;
	private TextView symbolSizeInPixels;
	/**
	 * True when the halo is enabled; it is set from the incoming list size and by the checkbox,
	 * and decides whether Save includes the halo.
	 */
	private boolean haloSet = false;
	private PointSymbolizer pointSymbolizer;
	private PointSymbolizer haloSymbolizer;
	private StylePointPreview pointPreview;

	private List<PointSymbolOptionPreview> symbolOptions;

	/**
	 * The order here gives the chooser's option indices; getSymbolIndex and onOptionChanged both
	 * map between marks and positions in this array.
	 */
	private static final PointSymbolizer.Marks[] AVAILABLE_SYMBOLS = new PointSymbolizer.Marks[] {
			PointSymbolizer.Marks.SQUARE,
			PointSymbolizer.Marks.CIRCLE_WITH_FILL,
			PointSymbolizer.Marks.CROSS,
			PointSymbolizer.Marks.TRIANGLE,
			PointSymbolizer.Marks.X,
			PointSymbolizer.Marks.STAR
	};

	/**
	 * Pixels added to the point size to get the halo size, so a 10 px point gets an 18 px halo.
	 */
	private static final int DEFAULT_HALO_SIZE = 8;

	/**
	 * The list holds the same point symbolizer object being edited, so its current state is
	 * parcelled along with the rule position.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList(EDITED_RULE, (ArrayList<? extends Parcelable>) pointSymbolizers);
		outState.putInt(EDITED_RULE_POSITION, rulePosition);
		super.onSaveInstanceState(outState);
	}

	List<PointSymbolizer> pointSymbolizers = null;
	/**
	 * Index of the rule being edited; -1 when none was supplied, and passed back unchanged on
	 * Save.
	 */
	int rulePosition = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layer_style_point_single);
		findViewById(R.id.bCancel).setOnClickListener(this);
		findViewById(R.id.bSave).setOnClickListener(this);
		pointPreview = (StylePointPreview)findViewById(R.id.point_symbol_preview);


		// A non-null saved state means the activity is being recreated, so it takes priority over
		// the original intent extras.
		if(savedInstanceState != null){
			pointSymbolizers = savedInstanceState.getParcelableArrayList(EDITED_RULE);
			rulePosition = savedInstanceState.getInt(EDITED_RULE_POSITION, -1);
		}else{
			extras = getIntent().getExtras();
			pointSymbolizers = getIntent().getExtras().getParcelableArrayList(EDITED_RULE);
			rulePosition = getIntent().getIntExtra(EDITED_RULE_POSITION, -1);
		}

		// Only one symbolizer (point) or two (halo first, point second) can be edited; any other
		// count stops the activity with an exception.
		if(pointSymbolizers.isEmpty() || pointSymbolizers.size() > 2)
			throw new IllegalArgumentException("Cannot edit rule with no or more than 2 symbolizers");


		haloToggle = (CheckBox) findViewById(R.id.halo_toggle);
		haloToggle.setOnCheckedChangeListener(this);

		// With a single symbolizer, a fresh halo is built with the same SLD name and scale range
		// so it can be turned on later.
		if(pointSymbolizers.size() == 1){
			pointSymbolizer = pointSymbolizers.get(0);
			haloSymbolizer = new PointSymbolizer(pointSymbolizer.getSldName(), pointSymbolizer.getMinScale(), pointSymbolizer.getMaxScale());
			haloSet = false;
		}
		else{
			haloSymbolizer = pointSymbolizers.get(0);
			pointSymbolizer = pointSymbolizers.get(1);
			haloSet = true;
		}
		// Runs in both cases, so even an existing halo is resized to point size plus 8 and given
		// the point's mark.
		makeHaloSymbolizerDefault(haloSymbolizer, pointSymbolizer);
		
		pointPreview.setPointSymbolizer(pointSymbolizer);
		pointPreview.setHaloSymbolizer(haloSymbolizer);
		
		OptionChooserView symbolMarkView = (OptionChooserView) findViewById(R.id.point_symbol_chooser);
		symbolMarkView.setSymbolOptions(getSymbolOptions());
		symbolMarkView.setOnSymbolChangedListener(this);
		symbolMark = (OptionChooserScroll) symbolMarkView.findViewById(R.id.symbol_scroll);
		
		pointPreview = (StylePointPreview) findViewById(R.id.point_symbol_preview);
		pointPreview.setPointSymbolizer(pointSymbolizer);
		pointPreview.setHaloSymbolizer(haloSymbolizer);
		
		findViewById(R.id.style_label_color).setOnClickListener(this);
		symbolColorView = findViewById(R.id.style_label_color_view);
		
		symbolSizeInPixels = ((TextView) findViewById(R.id.style_label_size_bar_in_px));
		symbolSize = (SeekBar) findViewById(R.id.style_label_size_bar);
		
		// Each size change resizes the point and keeps the halo 8 px larger, e.g. progress 12
		// gives a 12 px point and a 20 px halo.
		symbolSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				symbolSizeInPixels.setText(String.valueOf(progress) + getResources().getString(R.string.layer_label_size_px));
				
				pointSymbolizer.setPointSize(progress, null);
				haloSymbolizer.setPointSize(progress+DEFAULT_HALO_SIZE, null);
				
				pointPreview.invalidate();
			}
		});
		
		
		haloToggle = (CheckBox) findViewById(R.id.halo_toggle);
		haloToggle.setOnCheckedChangeListener(this);
		findViewById(R.id.halo_color_frame).setOnClickListener(this);
		haloColorView = findViewById(R.id.halo_color);
		updatePreview();
		
	}

	/**
	 * Derives the halo from the point: same mark, size larger by DEFAULT_HALO_SIZE.
	 */
	private void makeHaloSymbolizerDefault(PointSymbolizer haloSymbolizer2,
			PointSymbolizer pointSymbolizer2) {
		haloSymbolizer2.setPointSize(pointSymbolizer2.getPointSize() + DEFAULT_HALO_SIZE, null);
		haloSymbolizer2.setPointStyle(pointSymbolizer2.getPointStyle());
	}

	/**
	 * Builds a new preview view for each mark in AVAILABLE_SYMBOLS order and stores the list in
	 * symbolOptions, replacing any earlier list.
	 */
	private List<PointSymbolOptionPreview> getSymbolOptions() {
		symbolOptions = new ArrayList<PointSymbolOptionPreview>(AVAILABLE_SYMBOLS.length);

		PointSymbolOptionPreview option;
		for ( PointSymbolizer.Marks symbol : AVAILABLE_SYMBOLS )	{
			option = new PointSymbolOptionPreview(this, symbol);
			symbolOptions.add(option);
		}

		return symbolOptions;
	}
	
	/**
	 * Returns the mark's position in AVAILABLE_SYMBOLS, or 0 (the square) when the mark is not
	 * among them.
	 */
	private int getSymbolIndex(PointSymbolizer.Marks mark) {
		for ( int i=0; i<AVAILABLE_SYMBOLS.length; ++i)
			if(AVAILABLE_SYMBOLS[i].equals(mark))
				return i;
		
		return 0;
	}
	
	/**
	 * Copies the symbolizers' colours, size and mark into the controls and shows or hides the halo
	 * colour frame according to haloSet.
	 */
	private void updatePreview() {
		symbolColorView.setBackgroundColor(pointSymbolizer.getPointPaint().getColor());
		haloColorView.setBackgroundColor(haloSymbolizer.getPointPaint().getColor());
		// Setting the progress also calls the bar's listener, which sets the halo size from this
		// value again.
		symbolSize.setProgress((int)pointSymbolizer.getPointSize());
		symbolSizeInPixels.setText((int)pointSymbolizer.getPointSize()+getResources().getString(R.string.layer_label_size_px));
		symbolMark.setCurrentOptionIndex(getSymbolIndex(pointSymbolizer.getPointStyle()));
		if(haloSet){
			haloToggle.setChecked(true);
			pointPreview.setHalo(true);
			findViewById(R.id.halo_color_frame).setVisibility(View.VISIBLE);
		}
		else{
			haloToggle.setChecked(false);
			pointPreview.setHalo(false);
			findViewById(R.id.halo_color_frame).setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps haloSet, the halo colour frame and the preview in step with the checkbox.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			haloSet = true;
			findViewById(R.id.halo_color_frame).setVisibility(View.VISIBLE);
			pointPreview.setHalo(true);
		}
		else {
			haloSet = false;
			findViewById(R.id.halo_color_frame).setVisibility(View.GONE);
			pointPreview.setHalo(false);
		}
	}

	


	@Override
	public void onClick(View v) {
		// Each colour dialog starts from the symbolizer's current colour and, on OK, changes that
		// symbolizer, its swatch and the preview; cancelling leaves everything as it was.
		if(v.getId() == R.id.style_label_color){
			//get a color select dialog with a callback
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, pointSymbolizer.getPointPaint().getColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
				
				@Override
				public void onOk(AmbilWarnaDialog dialog, int color) {
					pointSymbolizer.setPointColor(color);
					symbolColorView.setBackgroundColor(color);
					pointPreview.invalidate();
				}
				
				@Override
				public void onCancel(AmbilWarnaDialog dialog) {
				}
			});
			dialog.show();
		}
		else if(v.getId() == R.id.halo_color_frame){
			//get a color select dialog with a callback
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, haloSymbolizer.getPointPaint().getColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
				
				@Override
				public void onOk(AmbilWarnaDialog dialog, int color) {
					haloSymbolizer.setPointColor(color);
					haloColorView.setBackgroundColor(color);
					pointPreview.invalidate();
				}
				
				@Override
				public void onCancel(AmbilWarnaDialog dialog) {
				}
			});
			dialog.show();
		}
		else if(v.getId() == R.id.bCancel)
		{
			finish();
		}
		else if(v.getId() == R.id.bSave)
		{
			// The halo goes first and the point last, the same order onCreate expects when the
			// rule is opened again.
			Intent resultIntent  = new Intent(this, LayerStyleActivity.class);
			List<PointSymbolizer> pointSymbolizers = new ArrayList<PointSymbolizer>();
			if(haloSet)
				pointSymbolizers.add(haloSymbolizer);
			pointSymbolizers.add(pointSymbolizer);
			resultIntent.putParcelableArrayListExtra(RulesPointsListAdapter.EDITED_RULE, (ArrayList<? extends Parcelable>) pointSymbolizers);
			resultIntent.putExtra(RulesPointsListAdapter.EDITED_RULE_POSITION, rulePosition);
			//finish activity
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
	}

	/**
	 * Looks up the chosen mark by index in a newly built option list and animates the preview to
	 * it.
	 */
	@Override
	public void onOptionChanged(int newOptionIndex) {
		Log.d("PointSymbolChooser", "Setting option to "+newOptionIndex);
		PointSymbolizer.Marks newMark = getSymbolOptions().get(newOptionIndex).getMark();
		pointPreview.animatedSetMark(newMark);
	}

}

/*
 * Edits the style of one polygon rule, made of one or two PolygonSymbolizer objects, and returns
 * the edited list to the caller. onCreate reads the list from saved state or from the launching
 * intent. A single entry is the main symbolizer, and a pair is read as underline then main. It
 * derives the fill and line style choices from the main symbolizer and fills in a default fill,
 * stroke and underline stroke so every editor has a value. Colour dialogs, two sliders, two style
 * dropdowns and a mark chooser then change the symbolizers in place and redraw the shared preview.
 * Save turns the selections into a one- or two-entry list in the same underline-first order.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.adapters.RulesLinesListAdapter;
import pl.com.norveno.android.libs.mlas.style.views.FillStyle;
import pl.com.norveno.android.libs.mlas.style.views.LineStyle;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserScroll;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserView;
import pl.com.norveno.android.libs.mlas.style.views.PolygonFillMarkPreview;
import pl.com.norveno.android.libs.mlas.style.views.StylePolygonPreview;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.ShapeSymbols;
import pl.com.norveno.android.sld.Stroke;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Implements the listeners for the mark chooser, clicks, dropdown text and sliders itself, so each
 * callback works out which view fired, by view id or by comparing the changed text.
 */
public class LayerStyleSinglePolygonLayout extends Activity implements OptionChooserScroll.OnOptionChangedListener, View.OnClickListener, TextWatcher, SeekBar.OnSeekBarChangeListener {
	private static final String TAG = LayerStyleSinglePolygonLayout.class.getSimpleName();
	
	Bundle extras;
	private StylePolygonPreview polygonPreview;

	private View fillColorView;
	private View strokeColorView;
	private View secondStrokeColorView;
	
	private SeekBar mLineWidth;	
	private SeekBar fillInvAlphaView;
	
	private TextView lineWidthInPx;
	private TextView fillOpacityInProcent;
	
	private View fillStyleChooser;
	private OptionChooserScroll fillPatternMark;	

	private RelativeLayout fillColor;
	private RelativeLayout strokeColor;
	private RelativeLayout secondStrokeColor;

	private View lineWidth;
	private View fillAlpha;
	
	/**
	 * Starting values only: onCreate overwrites both, in every branch, from the symbolizer or from
	 * saved state.
	 */
	private FillStyle mSelectedFillStyle = FillStyle.NONE;
	private LineStyle mSelectedLineStyle = LineStyle.SOLID;
	
	private static final int DEFAULT_PATTERN_SIZE = 30;
	/**
	 * Order matters: the chooser options are built from this array, and both the chooser index and
	 * getSymbolIndex treat a position here as the same index, so reordering changes which mark an
	 * index picks.
	 */
	private static final ShapeSymbols[] AVAILABLE_SYMBOLS = new ShapeSymbols[] {
		ShapeSymbols.BACKSLASH,
		ShapeSymbols.CARROW,
		ShapeSymbols.DOT,
		ShapeSymbols.HORLINE,
		ShapeSymbols.OARROW,
		ShapeSymbols.PLUS,
		ShapeSymbols.SLASH,
		ShapeSymbols.TIMES,
		ShapeSymbols.VERTLINE
	};
	
	private List<PolygonFillMarkPreview> symbolOptions;
	/**
	 * The symbolizer whose fill and stroke are edited; it is always the last entry in a saved or
	 * returned list.
	 */
	private PolygonSymbolizer polygonSymbolizer;
	/**
	 * Holds only a solid stroke in the second colour; Save puts it in the result only for the
	 * dashed-with-color style.
	 */
	private PolygonSymbolizer underlineSymbolizer;
		
	/**
	 * ARGB values: opaque blue fill and opaque black stroke, used when the rule has none.
	 */
	private static final int DEFAULT_FILL_COLOR = 0xff0000ff;
	private static final int DEFAULT_STROKE_COLOR = 0xff000000;
	private static final int DEFAULT_STROKE_WIDTH = 3;
	/**
	 * Offset between slider progress and stroke width: width = progress + 1, so the slider cannot
	 * produce width 0.
	 */
	private static final int MIN_STROKE_WIDTH = 1;
	
	private String lineStyleNoneText;
	private String lineStyleSolidText;
	private String lineStyleDashedText;
	private String lineStyleDashedWithColorText;
	private InstantAutoComplete mLineStyle;
	private ArrayAdapter<String> mLineStyleAdapter;
	
	private String mFillStyleNone;
	private String mFillStyleSolid;
	private String mFillStylePattern;
	private InstantAutoComplete mFillStyle;
	private ArrayAdapter<String> mFillStyleAdapter;
	
	/**
	 * Keys for this activity's own saved state; the launching intent and the result use the keys
	 * of RulesLinesListAdapter instead.
	 */
	public static String EDITED_RULE = "edited_rule";
	public static String EDITED_RULE_POSITION = "edited_rule_position";
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
		// Saves the same symbolizer objects being edited, so fill and main stroke changes survive
		// recreation. The style selections are saved too, because placeholders hide NONE.
		// The underline goes first whenever the rule came with one or the dashed-with-color style
		// is chosen, so a second colour picked for a single-symbolizer rule is kept too.
		ArrayList<PolygonSymbolizer> savedSymbolizers = new ArrayList<PolygonSymbolizer>();
		if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle) || polygonSymbolizers.size() == 2) {
			savedSymbolizers.add(underlineSymbolizer);
		}
		savedSymbolizers.add(polygonSymbolizer);
		outState.putParcelableArrayList(EDITED_RULE, savedSymbolizers);
		outState.putString(SELECTED_FILL_STYLE, mSelectedFillStyle.name());
		outState.putString(SELECTED_LINE_STYLE, mSelectedLineStyle.name());
		// The rule position is kept as well, so the result still targets the same rule after
		// recreation.
		outState.putInt(EDITED_RULE_POSITION, rulePosition);
		super.onSaveInstanceState(outState);
	}
    
	/**
	 * Symbolizers as received; the size (1 or 2) decides the symbolizer roles and whether a dashed
	 * stroke means DASHED or DASHED_WITH_COLOR.
	 */
	List<PolygonSymbolizer> polygonSymbolizers = null;
	/**
	 * Position of the rule in the caller's list, handed back unchanged on save; -1 when none was
	 * passed.
	 */
	int rulePosition = -1;
	private static final String SELECTED_FILL_STYLE = "selected_fill_style";
	private static final String SELECTED_LINE_STYLE = "selected_line_style";
	
	/**
	 * Dash intervals as {on, off}: a gap of length 0 gives an unbroken line, while 30 on and 30
	 * off gives even dashes.
	 */
	private static final float[] STYLER_SOLID_LINE = new float[] {1,0};
	private static final float[] STYLER_DASHED_LINE = new float[] {30,30};
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layer_style_polygon_single);

        findViewById(R.id.bCancel).setOnClickListener(this);
        findViewById(R.id.bSave).setOnClickListener(this);
        polygonPreview = (StylePolygonPreview) findViewById(R.id.style_line_preview);
        
        // On recreation the list comes from this activity's own key and holds the already edited
        // symbolizers, default fill and stroke included; otherwise it comes from the launching
        // intent.
        if (savedInstanceState != null) {
            polygonSymbolizers = savedInstanceState.getParcelableArrayList(EDITED_RULE);
            rulePosition = savedInstanceState.getInt(EDITED_RULE_POSITION, -1);
        }
		else {
	        extras = getIntent().getExtras();
			polygonSymbolizers = getIntent().getExtras().getParcelableArrayList(RulesLinesListAdapter.EDITED_RULE);
			rulePosition = getIntent().getIntExtra(RulesLinesListAdapter.EDITED_RULE_POSITION, -1);
		}
        
        // Only one or two symbolizers can be mapped onto main plus underline; any other count
        // stops the activity.
        if (polygonSymbolizers.isEmpty() || polygonSymbolizers.size()> 2)
			throw new IllegalArgumentException("Cannot edit rule with no or more than 2 symbolizers");
		
        if (polygonSymbolizers.size() == 1) {
        	polygonSymbolizer = polygonSymbolizers.get(0);
			// A single-symbolizer rule gets a fresh underline with the same name and scale range,
			// so choosing dashed-with-color later has a symbolizer to colour and save.
			underlineSymbolizer = new PolygonSymbolizer(polygonSymbolizer.getSldName(), polygonSymbolizer.getMinScale(), polygonSymbolizer.getMaxScale());
        }
        else {
        	// In a pair the underline comes first and the main symbolizer second, the same order
        	// that Save and onSaveInstanceState write.
        	underlineSymbolizer = polygonSymbolizers.get(0);
        	polygonSymbolizer = polygonSymbolizers.get(1);
        }
        
		if (polygonSymbolizer.hasNoFill()) {
			mSelectedFillStyle  = FillStyle.NONE;
		}
		else if (polygonSymbolizer.hasPatternFill()) {
			mSelectedFillStyle  = FillStyle.PATTERN;
		}
		else {
			mSelectedFillStyle  = FillStyle.SOLID;
		}
		
		// A stroke that is neither absent nor solid counts as dashed, and its dash array is reset
		// to 30/30 here, replacing any other dash pattern. Whether there are one or two
		// symbolizers decides between plain dashed and dashed-with-color.
		if (polygonSymbolizer.hasNoStroke()) {
			mSelectedLineStyle  = LineStyle.NONE;
		}
		else if (polygonSymbolizer.hasSolidStroke()) {
			mSelectedLineStyle  = LineStyle.SOLID;
		}
		else if (polygonSymbolizers.size() == 1) {
			mSelectedLineStyle  = LineStyle.DASHED;
			makeLineDashed(polygonSymbolizer);
		}
		else {
			mSelectedLineStyle  = LineStyle.DASHED_WITH_COLOR;
			makeLineDashed(polygonSymbolizer);
		}

		// Replaces the derived choices with the selections written by onSaveInstanceState; both
		// keys are written together, so checking one is enough.
		if (savedInstanceState != null && savedInstanceState.containsKey(SELECTED_FILL_STYLE)) {
			mSelectedFillStyle = FillStyle.valueOf(savedInstanceState.getString(SELECTED_FILL_STYLE));
			mSelectedLineStyle = LineStyle.valueOf(savedInstanceState.getString(SELECTED_LINE_STYLE));
		}

		if (underlineSymbolizer == null)
			underlineSymbolizer = new PolygonSymbolizer(polygonSymbolizer.getSldName(), polygonSymbolizer.getMinScale(), polygonSymbolizer.getMaxScale());
        
        // Must run before makeUnderlayDefault, which copies the main stroke width. A rule with no
        // fill or stroke gets the blue fill and a black width-3 stroke so the editors show real
        // values; Save removes them again if NONE is still selected.
        createDefaultFillAndStroke(polygonSymbolizer);
        makeUnderlayDefault(underlineSymbolizer, polygonSymbolizer);
        
        // The preview field is looked up again here with the polygon preview id; this view
        // receives both symbolizers and is redrawn by the callbacks.
        polygonPreview = (StylePolygonPreview) findViewById(R.id.style_polygon_preview);
        polygonPreview.setPolygonSymbolizer(polygonSymbolizer);
        polygonPreview.setUnderlineSymbolizer(underlineSymbolizer);
        
		OptionChooserView pointSymbolChooser = (OptionChooserView) findViewById(R.id.fill_symbol_chooser);
        pointSymbolChooser.setSymbolOptions(getSymbolOptions());
        pointSymbolChooser.setOnSymbolChangedListener(this);
        // fillPatternMark is the scroll inside this chooser, and its current index decides the
        // mark that makeFillPattern applies.
        fillPatternMark = (OptionChooserScroll) pointSymbolChooser.findViewById(R.id.symbol_scroll);

        fillStyleChooser = findViewById(R.id.style_fill_chooser);
        fillColor = (RelativeLayout) findViewById(R.id.style_fill_color);
        fillColor.setOnClickListener(this);
        fillColorView = findViewById(R.id.style_fill_color_view);
        
        strokeColor = (RelativeLayout) findViewById(R.id.style_line_color);
        strokeColor.setOnClickListener(this);
        strokeColorView = findViewById(R.id.style_line_color_view);
                
        secondStrokeColor = (RelativeLayout) findViewById(R.id.style_line_second_color);
        secondStrokeColor.setOnClickListener(this);
        secondStrokeColorView = findViewById(R.id.style_line_second_color_view);
        
        lineWidth = findViewById(R.id.style_line_width);
        mLineWidth = (SeekBar) findViewById(R.id.style_line_width_bar);
        lineWidthInPx = (TextView) findViewById(R.id.style_line_width_in_px);
        mLineWidth.setOnSeekBarChangeListener(this);

        fillAlpha = findViewById(R.id.style_fill_opacity);
        fillOpacityInProcent = (TextView) findViewById(R.id.style_fill_opacity_in_percent);
        fillInvAlphaView = (SeekBar) findViewById(R.id.style_fill_opacity_view);
        fillInvAlphaView.setOnSeekBarChangeListener(this);
                
        
		lineStyleNoneText = getString(R.string.style_line_none);
		lineStyleSolidText = getString(R.string.style_line_solid);
		lineStyleDashedText = getString(R.string.style_line_dashed);
		lineStyleDashedWithColorText = getString(R.string.style_line_dashed_with_color);
		
        mLineStyle = (InstantAutoComplete) findViewById(R.id.style_line_style);
		// Entry order follows the LineStyle choices, but afterTextChanged matches the entries by
		// their text, not their position.
		mLineStyleAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, new ArrayList<String>());
		mLineStyleAdapter.add(lineStyleNoneText);
		mLineStyleAdapter.add(lineStyleSolidText);
		mLineStyleAdapter.add(lineStyleDashedText);
		mLineStyleAdapter.add(lineStyleDashedWithColorText);
		mLineStyle.setAdapter(mLineStyleAdapter);

		mFillStyleNone = getString(R.string.style_fill_none);
		mFillStyleSolid = getString(R.string.style_fill_solid);
		mFillStylePattern = getString(R.string.style_fill_pattern);
        mFillStyle = (InstantAutoComplete) findViewById(R.id.style_fill_style);
		mFillStyleAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, new ArrayList<String>());
		mFillStyleAdapter.add(mFillStyleNone);
		mFillStyleAdapter.add(mFillStyleSolid);
		mFillStyleAdapter.add(mFillStylePattern);
		mFillStyle.setAdapter(mFillStyleAdapter);

    	// Runs before the text watchers are attached, so the setText calls in updateTextFields do
    	// not reach afterTextChanged and rebuild the fill or dash. The slider listeners are
    	// already attached, so if setProgress reports a change, onProgressChanged writes back the
    	// same values (width 3 gives progress 2, which gives width 3 again).
    	updatePreview();
    	
		mLineStyle.addTextChangedListener(this);
		mFillStyle.addTextChangedListener(this);
	}
    
    /**
     * Sets both the SLD dash array stored with the rule and the path effect the paint draws with,
     * so the two stay in step; phase 0 starts on a dash.
     */
    private void makeLineSolid(PolygonSymbolizer polygonSymbolizer) {
		polygonSymbolizer.setStrokeDashArray(STYLER_SOLID_LINE);
		polygonSymbolizer.getPolygonStrokePaint().setPathEffect(new DashPathEffect(STYLER_SOLID_LINE, 0f));
	}
    
	private void makeLineDashed(PolygonSymbolizer polygonSymbolizer) {
		polygonSymbolizer.setStrokeDashArray(STYLER_DASHED_LINE);
		polygonSymbolizer.getPolygonStrokePaint().setPathEffect(new DashPathEffect(STYLER_DASHED_LINE, 0f));
	}
	
	/**
	 * Only fills gaps: an existing fill or stroke is left untouched.
	 */
	private void createDefaultFillAndStroke(PolygonSymbolizer polygonSymbolizer) {
		if (polygonSymbolizer.hasNoFill()) {
			Log.d(TAG, "Creating default fill");
			
			Fill defaultFill = new Fill();
			defaultFill.setFillColor(DEFAULT_FILL_COLOR);
			
			polygonSymbolizer.setFill(defaultFill);
		}
		
		if (polygonSymbolizer.hasNoStroke()) {
			Log.d(TAG, "Creating default stroke");
			
			Stroke defaultStroke = new Stroke();
			defaultStroke.setStrokeColor(DEFAULT_STROKE_COLOR);
			defaultStroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
			
			polygonSymbolizer.setStroke(defaultStroke);
		}
	}
	
	/**
	 * Always replaces the underline's stroke: its old colour survives (black if it had none), its
	 * width is copied from the main stroke paint, and it is forced solid. Example: a 5 px main
	 * stroke and an underline without a stroke give a solid black 5 px underline.
	 */
	private void makeUnderlayDefault(PolygonSymbolizer underlaySymbolizer, PolygonSymbolizer polygonSymbolizer) {
		Stroke defaultStroke = new Stroke();
		
		int strokeColor = DEFAULT_STROKE_COLOR;
		if (!underlaySymbolizer.hasNoStroke()) {
			strokeColor = underlaySymbolizer.getPolygonStrokePaint().getColor();
		}
		
		defaultStroke.setStrokeWidth(polygonSymbolizer.getPolygonStrokePaint().getStrokeWidth());
		defaultStroke.setStrokeColor(strokeColor);
		
		underlaySymbolizer.setStroke(defaultStroke);
		
		makeLineSolid(underlaySymbolizer);
		
	}

	/**
	 * Built once and cached, with one preview per AVAILABLE_SYMBOLS entry in the same order, so
	 * option index i means AVAILABLE_SYMBOLS[i].
	 */
	private List<PolygonFillMarkPreview> getSymbolOptions() {
		if (symbolOptions == null) {
			symbolOptions = new ArrayList<PolygonFillMarkPreview>(AVAILABLE_SYMBOLS.length);
			for (ShapeSymbols symbol : AVAILABLE_SYMBOLS) {
				PolygonFillMarkPreview option = new PolygonFillMarkPreview(this, symbol);
				symbolOptions.add(option);
			}
		}

		return symbolOptions;
	}

    /**
     * Pushes the symbolizers' current values into every control, then updates visibility, the
     * preview's styles and the dropdown texts.
     */
    private void updatePreview() {
    	fillColorView.setBackgroundColor(polygonSymbolizer.getMainColorWithoutAlpha());
    	strokeColorView.setBackgroundColor(polygonSymbolizer.getPolygonStrokePaint().getColor());
    	secondStrokeColorView.setBackgroundColor(underlineSymbolizer.getPolygonStrokePaint().getColor());
    	
    	// The slider holds inverse alpha: alpha 255 gives progress 0, and alpha 128 gives progress
    	// 127, whose label is round(127 / 2.55) = 50.
    	fillInvAlphaView.setProgress(255 - polygonSymbolizer.getPolygonFillPaint().getAlpha());    	
    	fillOpacityInProcent.setText(Math.round((255 - polygonSymbolizer.getPolygonFillPaint().getAlpha()) / 2.55) + getResources().getString(R.string.layer_label_size_percent));

    	// Width maps to progress minus MIN_STROKE_WIDTH and the cast drops any fraction, so width
    	// 3 gives progress 2.
    	mLineWidth.setProgress((int) polygonSymbolizer.getPolygonStrokePaint().getStrokeWidth() - MIN_STROKE_WIDTH);
        lineWidthInPx.setText(String.valueOf((int)polygonSymbolizer.getPolygonStrokePaint().getStrokeWidth()) + getResources().getString(R.string.layer_label_size_px));
    	
    	if (FillStyle.PATTERN.equals(mSelectedFillStyle)) {
	        	String fillPatternType = polygonSymbolizer.getFillPatternType();
	        	if (fillPatternType != null) {
	        		// The stored type must name a ShapeSymbols constant or valueOf throws; a
	        		// constant outside AVAILABLE_SYMBOLS selects index 0.
	        		ShapeSymbols pattern = ShapeSymbols.valueOf(fillPatternType);
	        		fillPatternMark.setCurrentOptionIndex(getSymbolIndex(pattern));
	        	}
    	}

        updateFillViewsVisibility();
        updateStrokeViewsVisibility();
        updateTextFields();
    }

	/**
	 * Shows the label for each selection; these are the same strings that afterTextChanged
	 * compares against.
	 */
	private void updateTextFields() {
		
		switch (mSelectedFillStyle) {
		case NONE:
			mFillStyle.setText(mFillStyleNone);
			break;
		case SOLID:
			mFillStyle.setText(mFillStyleSolid);
			break;
		case PATTERN:
			mFillStyle.setText(mFillStylePattern);
			break;
		}       		

		switch (mSelectedLineStyle) {
		case DASHED:
			mLineStyle.setText(lineStyleDashedText);
			break;
		case SOLID:
			mLineStyle.setText(lineStyleSolidText);
			break;
		case DASHED_WITH_COLOR:
			mLineStyle.setText(lineStyleDashedWithColorText);
			break;
		case NONE:
			mLineStyle.setText(lineStyleNoneText);
			break;
		}
	}

    /**
     * NONE hides every fill control; PATTERN shows the mark chooser but not the opacity slider,
     * and SOLID does the reverse. The preview is given the style in every case.
     */
    void updateFillViewsVisibility() {
		if (FillStyle.NONE.equals(mSelectedFillStyle)) {
			fillColor.setVisibility(View.GONE);
			fillStyleChooser.setVisibility(View.GONE);
			fillAlpha.setVisibility(View.GONE);
		}
		else {
			fillColor.setVisibility(View.VISIBLE);
			
			if (FillStyle.PATTERN.equals(mSelectedFillStyle)) {
				fillStyleChooser.setVisibility(View.VISIBLE);
				fillAlpha.setVisibility(View.GONE);
			}
			else {
				fillStyleChooser.setVisibility(View.GONE);
				fillAlpha.setVisibility(View.VISIBLE);
			}
		}
		
		polygonPreview.setFillStyle(mSelectedFillStyle);
	}

    /**
     * The second colour row is shown only for DASHED_WITH_COLOR, the one style whose Save result
     * includes the underline.
     */
    void updateStrokeViewsVisibility() {
		if (LineStyle.NONE.equals(mSelectedLineStyle)) {
			strokeColor.setVisibility(View.GONE);
			secondStrokeColor.setVisibility(View.GONE);
			lineWidth.setVisibility(View.GONE);
		}
		else {
			lineWidth.setVisibility(View.VISIBLE);
			strokeColor.setVisibility(View.VISIBLE);

			if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)) {
				secondStrokeColor.setVisibility(View.VISIBLE);							
			}
			else {
				secondStrokeColor.setVisibility(View.GONE);
			}
		}
		
		polygonPreview.setStrokeStyle(mSelectedLineStyle);
	}

    
	/**
	 * Linear search over AVAILABLE_SYMBOLS; a pattern not found falls back to 0, the first entry.
	 */
	private int getSymbolIndex(ShapeSymbols pattern) {
		for (int i = 0; i < AVAILABLE_SYMBOLS.length; i++) {
			if (AVAILABLE_SYMBOLS[i].equals(pattern)) {
				return i;
			}
		}
		
		return 0;
	}


	/**
	 * Replaces the fill and drops any pattern mark; colour and opacity both come from the current
	 * main colour, so alpha survives the switch.
	 */
	private void makeFillSolid(PolygonSymbolizer symbolizer) {
		Fill solidFill = new Fill();
		
		int oldColor = symbolizer.getMainColor();
		solidFill.setFillColor(oldColor);

		int opacity = Color.alpha(oldColor); 
		solidFill.setFillOpacity(opacity);
		
		symbolizer.setFill(solidFill);
	}

    
    /**
     * The alpha is set to 255 before the main colour is read and passed to the mark stroke. The
     * mark comes from the chooser's current index, with size 30 and stroke width 3.
     */
    private void makeFillPattern(PolygonSymbolizer symbolizer) {
		Fill patternFill = new Fill();
		
		symbolizer.setFillColorAlpha(255);
		int oldColor = symbolizer.getMainColor();
				
		patternFill.setFillMark(AVAILABLE_SYMBOLS[fillPatternMark.getCurrentOptionIndex()].toString());
		patternFill.setGraphicsFillSize(DEFAULT_PATTERN_SIZE);
		patternFill.setFillMarkStrokeWidth(DEFAULT_STROKE_WIDTH);
		patternFill.setFillMarkStrokeColor(oldColor);
		
		symbolizer.setFill(patternFill);
	}

	/**
	 * Each colour row opens a picker seeded with the current colour; OK writes the colour to a
	 * symbolizer and redraws, while cancel changes nothing.
	 */
	@Override
    public void onClick(View v) {
		if (v.getId() == R.id.style_fill_color) {
			// The picker is seeded without alpha, and the chosen colour is stored preserving
			// alpha, so the opacity set on the slider is kept.
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, polygonSymbolizer.getMainColorWithoutAlpha(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
				
				@Override
				public void onOk(AmbilWarnaDialog dialog, int color) {
					fillColorView.setBackgroundColor(color);
					polygonSymbolizer.setMainColorPreservingAlpha(color);
					
					polygonPreview.invalidate();
				}
				
				@Override
				public void onCancel(AmbilWarnaDialog dialog) {
					
				}
			});
			
			dialog.show();
		}
		else if (v.getId() == R.id.style_line_color) {
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, polygonSymbolizer.getPolygonStrokePaint().getColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
				
				@Override
				public void onOk(AmbilWarnaDialog dialog, int color) {
					strokeColorView.setBackgroundColor(color);
					polygonSymbolizer.setStrokeColor(color);
					
					polygonPreview.invalidate();
				}
				
				@Override
				public void onCancel(AmbilWarnaDialog dialog) {
					
				}
			});
			
			dialog.show();
		}
		else if (v.getId() == R.id.style_line_second_color) {
			// The second colour goes to the underline, which the Save result includes only for the
			// dashed-with-color style.
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, underlineSymbolizer.getPolygonStrokePaint().getColor(), false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
				
				@Override
				public void onOk(AmbilWarnaDialog dialog, int color) {
					secondStrokeColorView.setBackgroundColor(color);
					underlineSymbolizer.setStrokeColor(color);
					
					polygonPreview.invalidate();
				}
				
				@Override
				public void onCancel(AmbilWarnaDialog dialog) {
					
				}
			});
			
			dialog.show();
		}
		else if (v.getId() == R.id.bCancel) {
	    	// Cancel sets no result, so the caller keeps its rule as it was.
	    	finish();
		}
		else if (v.getId() == R.id.bSave) {
			// DASHED returns only the main symbolizer. Stroke and fill are nulled on the live main
			// symbolizer only here, so switching to NONE and back before saving keeps the earlier
			// colours and width.
			Intent resultIntent = new Intent(this,LayerStyleActivity.class);
			List<PolygonSymbolizer> polygonSymbolizers = new ArrayList<PolygonSymbolizer>();
			
			if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)) {
				//Save two lines if second color for underline is selected
				polygonSymbolizers.add(underlineSymbolizer);
			} else if (LineStyle.NONE.equals(mSelectedLineStyle)) {
				// Don't set any stroke if no stroke is selected
				polygonSymbolizer.setStroke(null);
			}
			
			if (FillStyle.NONE.equals(mSelectedFillStyle)) {
				// Don't set any fill if no fill is selected
				polygonSymbolizer.setFill(null);
			}
			
			polygonSymbolizers.add(polygonSymbolizer);

			// The cast holds because the list is created as an ArrayList just above; rulePosition
			// goes back so the caller can replace the rule at that index.
			resultIntent.putParcelableArrayListExtra(RulesLinesListAdapter.EDITED_RULE, (ArrayList<PolygonSymbolizer>) polygonSymbolizers);
			resultIntent.putExtra(RulesLinesListAdapter.EDITED_RULE_POSITION, rulePosition);
			
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		}
    }
    
	@Override
	public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
		// Progress 4 becomes width 5 on both drawing paints and both SLD strokes, which keeps the
		// underline as wide as the main line.
		if (seekBar.getId() == R.id.style_line_width_bar) {
			// Always add 1 to progress so it's never 0 - line is always visible
			progress++;
			
			lineWidthInPx.setText(String.valueOf(progress) + getResources().getString(R.string.layer_label_size_px));
			
			polygonSymbolizer.getPolygonStrokePaint().setStrokeWidth(progress);
			underlineSymbolizer.getPolygonStrokePaint().setStrokeWidth(progress);
			
			polygonSymbolizer.setStrokeWidth(progress);
			underlineSymbolizer.setStrokeWidth(progress);
			
			polygonPreview.invalidate();
			
		} else if (seekBar.getId() == R.id.style_fill_opacity_view) {
			
			// Progress is inverse alpha: 0 sets alpha 255, while 255 sets alpha 0 and shows
			// round(255 / 2.55) = 100.
			fillOpacityInProcent.setText(
					String.valueOf(Math.round(progress / 2.55)) + getResources().getString(R.string.layer_label_size_percent));

			polygonSymbolizer.setFillColorAlpha(255 - progress);
						
			polygonPreview.invalidate();
		}
	}

    
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
    
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}

	@Override
	public void beforeTextChanged (CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged (CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged (Editable s) {
		
		// One watcher serves both dropdowns, so the source is found by comparing the hash code of
		// each field's text with s, checking the line field first. Text matching no label leaves
		// the selection unchanged but still refreshes visibility.
		if (mLineStyle.getText().hashCode() == s.hashCode()) {
			String text = s.toString();
			
			if (text.equals(lineStyleSolidText)) {
				mSelectedLineStyle = LineStyle.SOLID;
				makeLineSolid(polygonSymbolizer);
			} else if (text.equals(lineStyleDashedText)) {
				mSelectedLineStyle = LineStyle.DASHED;
				makeLineDashed(polygonSymbolizer);
			} else if (lineStyleNoneText.equals(text)) {
				// NONE only changes the selection and leaves the stroke on the symbolizer; Save is
				// what drops it.
				mSelectedLineStyle = LineStyle.NONE;
			} else if (lineStyleDashedWithColorText.equals(text)) {
				// Only the main stroke is dashed; the underline stays solid from
				// makeUnderlayDefault.
				mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
				makeLineDashed(polygonSymbolizer);
			}
			
			updateStrokeViewsVisibility();

		} else if (mFillStyle.getText().hashCode() == s.hashCode()) {
			String text = s.toString();
			
			if (text.equals(mFillStyleNone)) {
				// As with the line, NONE keeps the fill on the symbolizer until Save removes it.
				mSelectedFillStyle = FillStyle.NONE;
			} else if (text.equals(mFillStyleSolid)) {
				mSelectedFillStyle = FillStyle.SOLID;
				makeFillSolid(polygonSymbolizer);
			} else if (text.equals(mFillStylePattern)) {
				mSelectedFillStyle = FillStyle.PATTERN;
				makeFillPattern(polygonSymbolizer);
				
				// Reset the opacity slider to fully opaque
				fillInvAlphaView.setProgress(0);
			}
			
			updateFillViewsVisibility();
		}
	}
	
	@Override
	public void onOptionChanged(int newOptionIndex) {
		// The index comes from the chooser built over AVAILABLE_SYMBOLS, so it falls within this
		// array.
		ShapeSymbols newFillPattern = AVAILABLE_SYMBOLS[newOptionIndex];

		// The symbolizer's mark is read from the chooser's current index when makeFillPattern runs.
		// The fill is rebuilt only when a pattern fill is selected and the mark differs.
		if (FillStyle.PATTERN.equals(mSelectedFillStyle) && !newFillPattern.toString().equals(polygonSymbolizer.getFillPatternType())) {
			makeFillPattern(polygonSymbolizer);
		}
		// The preview animates the new mark even when the selected fill is not a pattern.
		polygonPreview.animatedSetFillPattern(newFillPattern);
	}
}

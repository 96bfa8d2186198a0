/*
 * Provides an Android editor view for a map layer's point style, spread over three tabs for the
 * symbol, its text label and the scale range in which it shows. The constructor reads the first
 * rule's point and text symbolizers. Depending on whether that rule has a filter expression, it
 * either wires the simple symbol editor or shows a list of filtered rules. Seek bars, toggles,
 * color dialogs and text watchers then change those symbolizer objects in place, and
 * prepareStyledRule writes them and the scale fields back into the rules it returns. A halo is
 * kept as a second point symbolizer, drawn before the main one and DEFAULT_HALO_SIZE larger.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import pl.com.norveno.android.libs.commons.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.adapters.RulesPointsListAdapter;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserScroll;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserView;
import pl.com.norveno.android.libs.mlas.style.views.PointSymbolOptionPreview;
import pl.com.norveno.android.libs.mlas.style.views.StyleLabelPreview;
import pl.com.norveno.android.libs.mlas.style.views.StylePointPreview;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.TextSymbolizer;
import pl.com.norveno.android.sld.filter.FilterExpression;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Acts as its own listener for symbol choice, clicks, label text fields and the halo checkbox, so
 * each shared callback branches on which view raised it.
 */
public class LayerStylePointLayout extends StylerView implements OptionChooserScroll.OnOptionChangedListener,
		View.OnClickListener, TextWatcher, CompoundButton.OnCheckedChangeListener {

	/**
	 * Style modes; styleType stays -1 until one of the prepareView overloads picks one, and
	 * prepareStyledRule returns null while it is -1.
	 */
	private static final int SIMPLE_STYLE = 0;
	private static final int UNIQUE_VALUES = 1;
	private static final int CLASSIFICATION = 2;
	int styleType = -1;
	/**
	 * Label halo radius is stored as progress * 3 + MIN_HALO_SIZE, so seek bar progress 0 gives
	 * radius 3 and progress 2 gives radius 9.
	 */
	private static final int MIN_HALO_SIZE = 3;
	/**
	 * Gap between the point size and its halo size: a 10 px symbol gets an 18 px halo.
	 */
	private static final int DEFAULT_HALO_SIZE = 8;
	/**
	 * Static, so shared by every instance; holds the last label halo radius, with 0 meaning none
	 * was set yet, and lets turning the contour back on restore the previous radius.
	 */
	private static int currentHaloSize = 0;
	/**
	 * Label font size is seek bar progress plus this offset, so progress 12 gives size 36.
	 */
	private static final int MIN_FONT_SIZE = 24;

	RulesPointsListAdapter adapter;

	String tabelName;

	private PointSymbolizer pointSymbolizer;
	/**
	 * Drawn beneath pointSymbolizer; it exists even when disabled so its size and color stay
	 * editable, while haloSet decides whether prepareStyledRule writes it into the rule.
	 */
	private PointSymbolizer haloSymbolizer;
	private boolean haloSet = false;

	private TextSymbolizer textSymbolizer;

	/**
	 * Array order defines the option indices of the symbol chooser, which getSymbolIndex and
	 * onOptionChanged map back to marks.
	 */
	private static final PointSymbolizer.Marks[] AVAILABLE_SYMBOLS = {
		PointSymbolizer.Marks.SQUARE,
		PointSymbolizer.Marks.CIRCLE_WITH_FILL,
		PointSymbolizer.Marks.CROSS, PointSymbolizer.Marks.TRIANGLE,
		PointSymbolizer.Marks.X, PointSymbolizer.Marks.STAR };

	private RelativeLayout symbolColorFrame;
	private StylePointPreview pointPreview;
	private View symbolColorView;
	private OptionChooserScroll symbolMark;
	private SeekBar symbolSize;
	private RelativeLayout haloColorFrame;
	private View haloColorView;
	private CheckBox haloToggle;
	private List<PointSymbolOptionPreview> symbolOptions;

	/*
	 * LABELS
	 */
	private ClearableInstantAutoComplete visibilityAbove;
	private ClearableInstantAutoComplete visibilityUnder;
	private ArrayAdapter<String> mVisibilityStyleAdapterAbove;
	private ArrayAdapter<String> mVisibilityStyleAdapterUnder;

	private InstantAutoComplete labelField;
	private InstantAutoComplete labelContour;
	private StyleLabelPreview labelPreview;
	private RelativeLayout mLabelHaloColor;
	private RelativeLayout mLabelColor;
	private LinearLayout labelSettings;
	private RelativeLayout mLabelHaloRadius;
	private View mLabelColorView;

	private View mLabelContourColorView;
	private SeekBar mFontSize;
	private TextView fontSizeValue;
	private SeekBar mHaloSize;
	private TextView haloSizeValue;
	private TextView symbolSizeInPixels;

	/**
	 * Hold the current toggle state of the bold and italic buttons, which the buttons themselves
	 * only show through their background color.
	 */
	Boolean bold = false;
	Boolean italic = false;
	Button textButtonBold;
	Button textButtonItalic;

	TabHost mTabHost;

	LinearLayout view;
	TextView column_name;
	ArrayList<String> attributes;

	/**
	 * Rules being edited; in simple style only the first one is changed and returned.
	 */
	private ArrayList<Rule> mRules;

	ImageButton top;
	ImageButton center;
	ImageButton under;

	/**
	 * Constructor for using with a rule list.
	 *
	 * @param ctx          the activity context
	 * @param rules        the rule list to edit; the first rule decides whether a simple style or a rule list is shown
	 * @param attribnames  attribute names offered as label columns
	 * @param tableName    name of the edited layer's table
	 */
	public LayerStylePointLayout(Context ctx, ArrayList<Rule> rules,
								 ArrayList<String> attribnames, String tableName) {
	super(ctx);
	tabelName = tableName;
	if (rules == null) throw new IllegalArgumentException("Null rule passed as argument");

	// Only the first text symbolizer of the first rule is edited; null means the layer has no
	// label yet, and one is created once a column is chosen.
	textSymbolizer = rules.get(0).getTextSymbolizers().size() > 0 ? rules.get(0).getTextSymbolizers().get(0) : null;
	attributes = attribnames;
	// The layout must be inflated before any findViewById call below.
	inflate(ctx, R.layout.layer_point, this);
	mRules = rules;
	mTabHost = (TabHost) findViewById(android.R.id.tabhost);
	mTabHost.setup();
	// Tab order is symbol style, label, then scale.
	mTabHost.addTab(mTabHost.newTabSpec(ctx.getString(R.string.styler_label_style)).setIndicator(ctx.getString(R.string.styler_label_style)).setContent(R.id.layer_style_point));
	mTabHost.addTab(mTabHost.newTabSpec(ctx.getString(R.string.styler_label_label)).setIndicator(ctx.getString(R.string.styler_label_label)).setContent(R.id.layer_style_label));
	mTabHost.addTab(mTabHost.newTabSpec(ctx.getString(R.string.styler_label_scale)).setIndicator(ctx.getString(R.string.styler_label_scale)).setContent(R.id.layer_style_scale));
	LayoutInflater inflater = LayoutInflater.from(ctx);
	LinearLayout linearlayout;
	view = (LinearLayout) findViewById(R.id.layer_style_point);

	// Relies on attributes being assigned above, since the label column list is built from it.
	intTextSymbolizerControls(ctx);

	// Relies on mRules being assigned above, as the scale fields are filled from the first rule.
	setScale(ctx);

		List<PointSymbolizer> symbolizers = mRules.get(0).getPointSymbolizers();

		// One symbolizer means there is no halo yet, so a fresh one with the same name and scale
		// range is made and left disabled; two means the halo comes first and the main symbol
		// second, the same order prepareStyledRule writes them in.
		if (symbolizers.isEmpty() || symbolizers.size() > 2) {
			throw new IllegalArgumentException(
				"Cannot edit rule with no or more than 2 symbolizers");
		} else if( symbolizers.size()==1 ){
			pointSymbolizer = symbolizers.get(0);
			haloSymbolizer = new PointSymbolizer(pointSymbolizer.getSldName(), pointSymbolizer.getMinScale(),
				pointSymbolizer.getMaxScale());
			haloSet = false;
		} else {
			haloSymbolizer = symbolizers.get(0);
			pointSymbolizer = symbolizers.get(1);
			haloSet = true;
		}

	// Any saved halo size is replaced by the point size plus DEFAULT_HALO_SIZE, and the halo takes
	// the symbol's mark.
	makeHaloSymbolizerDefault(haloSymbolizer,pointSymbolizer);

	// A filter on the first rule means the layer is classified, so a rule list is shown instead of
	// the single-symbol editor.
	if (rules.get(0).getRuleFilterExpression() != null) {
		RelativeLayout relativelayout = (RelativeLayout) inflater.inflate(R.layout.layer_style_list, null);
		view.addView(relativelayout);
		column_name = (TextView) findViewById(R.id.column_name);
		column_name.setText(FilterExpression.getFilterProrertyName(rules.get(0)
					.getRuleFilterExpression1()));
		prepareView(ctx,mRules);
	} else {
		linearlayout = (LinearLayout) inflater.inflate(R.layout.layer_style_point, null);
		view.addView(linearlayout);
		prepareView(ctx);
	}
}

	/**
	 * Makes the halo use the symbol's mark and sit DEFAULT_HALO_SIZE above its size, e.g. point
	 * size 6 gives halo size 14.
	 */
	private void makeHaloSymbolizerDefault(PointSymbolizer haloSymb, PointSymbolizer symbolSymb){

		float defSize = symbolSymb.getPointSize() + DEFAULT_HALO_SIZE;

		haloSymb.setPointSize(defSize,null);
		haloSymb.setPointStyle(symbolSymb.getPointStyle());

	}

	/**
	 * Chooses unique values or classification from the first rule's filter and shows all rules in
	 * a list; the context must be an Activity because its title is set through a cast.
	 */
	private void prepareView(Context context, ArrayList<Rule> rules) {
		if (FilterExpression.getFilterType(
				rules.get(0).getRuleFilterExpression1())) {
			styleType = UNIQUE_VALUES;
			((Activity) context).setTitle(getResources().getString(
					R.string.style_unique_values));
		} else {
			styleType = CLASSIFICATION;
			((Activity) context).setTitle(getResources().getString(
					R.string.style_classification));
		}

		ListView listView = (ListView) findViewById(android.R.id.list);
		// While a finger is down the parent is asked not to intercept touches, so the list can
		// scroll inside the scrolling tab content; the event is passed to the list itself and
		// always reported as handled.
		listView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;

				case MotionEvent.ACTION_UP:
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}
				v.onTouchEvent(event);
				return true;
			}
		});
		// The flag tells the adapter whether the rules come from unique values rather than
		// classification.
		adapter = new RulesPointsListAdapter(context, rules,
				styleType == UNIQUE_VALUES);
		listView.setAdapter(adapter);

	}

	/**
	 * Wires the single-symbol editor: mark chooser, preview, color frames, size bar and halo
	 * toggle, then fills them from the symbolizers.
	 */
	public void prepareView(Context context) {
		styleType = SIMPLE_STYLE;
		((Activity) context).setTitle(getResources().getString(
				R.string.style_simple));

		OptionChooserView chooser = (OptionChooserView) findViewById(R.id.point_symbol_chooser);
		chooser.setSymbolOptions(getSymbolOptions());
		chooser.setOnSymbolChangedListener(this);
		symbolMark = (OptionChooserScroll) chooser
				.findViewById(R.id.symbol_scroll);
		pointPreview = (StylePointPreview) findViewById(R.id.point_symbol_preview);
		pointPreview.setPointSymbolizer(pointSymbolizer);
		pointPreview.setHaloSymbolizer(haloSymbolizer);
		symbolColorFrame = (RelativeLayout) findViewById(R.id.style_label_color);
		symbolColorFrame.setOnClickListener(this);
		symbolColorView = findViewById(R.id.style_label_color_view);
		symbolSizeInPixels = (TextView) findViewById(R.id.style_label_size_bar_in_px);
		symbolSize = (SeekBar) findViewById(R.id.style_label_size_bar);
		symbolSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Progress is the point size in pixels; the halo is resized to stay DEFAULT_HALO_SIZE
			// larger, so progress 12 gives a 20 px halo. This also runs when updatePreview changes
			// the progress.
			@Override
			public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {
				symbolSizeInPixels.setText(String.valueOf(progress) + getResources().getString(R.string.layer_label_size_px));
				pointSymbolizer.setPointSize(progress, null);
				haloSymbolizer.setPointSize(progress + DEFAULT_HALO_SIZE, null);
				pointPreview.invalidate();
			}
		});

		haloToggle = (CheckBox) findViewById(R.id.halo_toggle);
		haloToggle.setOnCheckedChangeListener(this);

		haloColorFrame = (RelativeLayout) findViewById(R.id.halo_color_frame);
		haloColorFrame.setOnClickListener(this);
		haloColorView = findViewById(R.id.halo_color);

		// Must run last, as it reads every view found above.
		updatePreview();

	}


	/**
	 * Finds the label tab's views, attaches the column watcher before any text is set, and fills
	 * the controls from the existing text symbolizer or sets the field to the none entry.
	 */
	private void intTextSymbolizerControls(Context ctx) {
		labelPreview = (StyleLabelPreview) findViewById(R.id.style_label_preview);

		labelField = (InstantAutoComplete) findViewById(R.id.layer_label_field);
		labelField.addTextChangedListener(this);

		labelContour = (InstantAutoComplete) findViewById(R.id.layer_label_contour);

		mLabelHaloColor = (RelativeLayout) findViewById(R.id.layer_label_contour_color);

		mLabelHaloRadius = (RelativeLayout) findViewById(R.id.layer_label_holo_radius_view);

		labelSettings = (LinearLayout) findViewById(R.id.layer_label_settings);

		mLabelColorView = findViewById(R.id.layer_label_color_view);

		mLabelContourColorView = findViewById(R.id.layer_label_contour_color_view);

		mLabelColor = (RelativeLayout) findViewById(R.id.layer_label_color);

		top = (ImageButton) findViewById(R.id.buttonTop);

		center = (ImageButton) findViewById(R.id.buttonCenter);

		under = (ImageButton) findViewById(R.id.buttonUnder);

		mFontSize = (SeekBar) findViewById(R.id.layer_label_size_bar);

		fontSizeValue = (TextView) findViewById(R.id.layer_label_size_bar_in_px);

		mHaloSize = (SeekBar) findViewById(R.id.layer_label_halo_size);

		haloSizeValue = (TextView) findViewById(R.id.layer_label_holo_in_px);

		textButtonBold = (Button) findViewById(R.id.buttonBolt);
		textButtonBold.setOnClickListener(this);
		textButtonItalic = (Button) findViewById(R.id.buttonItalic);
		textButtonItalic.setOnClickListener(this);

		if(textSymbolizer !=null){
			labelPreview.setLabelSymbolizer(textSymbolizer);
			// Shows the first label column of the existing label.
			labelField.setText(textSymbolizer.getLabelContent().getLabelColumns().get(0));
			setInitialTextSymbolizer();

		} else {
			labelField.setText(getResources().getString(R.string.layer_label_none));

		}

		// The none entry comes first, followed by the attribute names.
		ArrayList<String> labelOptions = new ArrayList<String>();
		labelOptions.add(getResources().getString(R.string.layer_label_none));
		labelOptions.addAll(attributes);
		ArrayAdapter<String> mLabelAdapter = new ArrayAdapter<String>(ctx, R.layout.dropdown_item, new ArrayList<String>(labelOptions));

		labelField.setAdapter(mLabelAdapter);

		ArrayList<String> labelCountourOptions = new ArrayList<String>();
		labelCountourOptions.add(getResources().getString(R.string.layer_label_without_contour));
		labelCountourOptions.add(getResources().getString(R.string.layer_label_with_contour));

		ArrayAdapter<String> mLabelContour = new ArrayAdapter<String>(ctx, R.layout.dropdown_item, new ArrayList<String>(labelCountourOptions));

		labelContour.setAdapter(mLabelContour);

		// Attached only after the contour text has been set from an existing label.
		labelContour.addTextChangedListener(this);
	}

	/**
	 * Fills both scale fields with the preset scale list and the first rule's range; 0 for the
	 * minimum and Float.MAX_VALUE for the maximum mean no bound and leave the field empty.
	 */
	private void setScale(Context ctx) {
		visibilityAbove = (ClearableInstantAutoComplete) findViewById(R.id.layer_style_visibility_above);
		mVisibilityStyleAdapterAbove = new ArrayAdapter<String>(ctx, R.layout.dropdown_item, new ArrayList<String>());
		mVisibilityStyleAdapterAbove.addAll(ctx.getResources().getStringArray(R.array.scaleArray));
		visibilityAbove.setAdapter(mVisibilityStyleAdapterAbove);
		// Written without decimals in the English locale, so 25000.0 shows as 25000 and can be
		// read back by Float.valueOf.
		if(mRules.get(0).getMinScale() != 0)
			visibilityAbove.setText(String.format(Locale.ENGLISH, "%.0f", mRules.get(0).getMinScale()));

		visibilityUnder = (ClearableInstantAutoComplete) findViewById(R.id.layer_style_visibility_under);
		mVisibilityStyleAdapterUnder = new ArrayAdapter<String>(ctx, R.layout.dropdown_item, new ArrayList<String>());
		mVisibilityStyleAdapterUnder.addAll(ctx.getResources().getStringArray(R.array.scaleArray));
		visibilityUnder.setAdapter(mVisibilityStyleAdapterUnder);
		if(mRules.get(0).getMaxScale() != Float.MAX_VALUE)
			visibilityUnder.setText(String.format(Locale.ENGLISH, "%.0f", mRules.get(0).getMaxScale()));
	}

	/**
	 * Syncs the label controls with textSymbolizer and attaches the listeners that edit it;
	 * callers must have set textSymbolizer first.
	 */
	private void setInitialTextSymbolizer(){
		// A nonzero halo radius is shown as the with-contour option with its color and radius rows
		// visible.
		if (textSymbolizer.getLabelHaloRadius() != 0) {
			mLabelHaloColor.setVisibility(View.VISIBLE);
			mLabelHaloRadius.setVisibility(View.VISIBLE);
			labelContour.setText(getResources().getString(R.string.layer_label_with_contour));
		} else {
			mLabelHaloColor.setVisibility(View.GONE);
			mLabelHaloRadius.setVisibility(View.GONE);
			textSymbolizer.setLabelHaloRadius(0);
			labelContour.setText(getResources().getString(R.string.layer_label_without_contour));
		}
		// Seeds the shared radius, 0 if the label has no halo.
		currentHaloSize = (int)textSymbolizer.getLabelHaloRadius();

		if (textSymbolizer.getLabelFontStyle().equals("italic")) {
			textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
			italic=true;
		} else {
			textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
			italic=false;
		}

		if (textSymbolizer.getLabelFontWeight().equals("bold")) {
			textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
			bold=true;
		} else {
			textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
			bold=false;
		}

		mLabelColor.setOnClickListener(this);
		mLabelColorView.setBackgroundColor(textSymbolizer.getLabelColor());
		findViewById(R.id.layout_Label_displacement_view).setVisibility(View.VISIBLE);

		// Anchor Y values 1, 0 and 0.5 select the top, under and center buttons; any other value
		// highlights none.
		float y = textSymbolizer.getLabelAnchorPointY();

		if (y == 1f) {
			top.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
		} else if (y == 0) {
			under.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
		} else if (y == 0.5f) {
			center.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
		}
		top.setOnClickListener(this);
		center.setOnClickListener(this);
		under.setOnClickListener(this);
		mLabelHaloColor.setOnClickListener(this);
		mLabelContourColorView.setBackgroundColor(textSymbolizer.getLabelHaloColor());
		// Font size is shown divided by 3 and the bar is offset by MIN_FONT_SIZE: size 36 shows 12
		// px and sets progress 12.
		fontSizeValue.setText(Math.round(textSymbolizer.getLabelFontSize()/3) + getResources().getString(R.string.layer_label_size_px));
		mFontSize.setProgress(Math.round(textSymbolizer.getLabelFontSize() - MIN_FONT_SIZE));

		mFontSize.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Inverse of the mapping above: progress 6 gives size 30, shown as 10 px.
						int size = progress + MIN_FONT_SIZE;
						textSymbolizer.setLabelFontSize(size);
						fontSizeValue.setText(String.valueOf(size/3) + getResources().getString(R.string.layer_label_size_px));
						labelPreview.setLabelSymbolizer(textSymbolizer);
					}
				});

		// Radius 9 shows 3 and gives progress (9 - 3) / 3 = 2; radius 0 shows 1, and its progress
		// of -1 is clamped to 0 by the SeekBar.
		haloSizeValue.setText((currentHaloSize==0?String.valueOf(1):currentHaloSize/3) + getResources().getString(R.string.layer_label_size_px));
		mHaloSize.setProgress((Math.round(textSymbolizer.getLabelHaloRadius()) - MIN_HALO_SIZE)/3);
		mHaloSize.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// The radius follows the bar only while the with-contour option is chosen;
						// progress 2 gives radius 9 and shows 3, matching the initial display.
						if (labelContour.getText().toString().equals(getResources().getString(R.string.layer_label_with_contour))) {
							int size = progress * 3+ MIN_HALO_SIZE;
							textSymbolizer.setLabelHaloRadius(size);
							currentHaloSize = size;
							haloSizeValue.setText(String.valueOf(progress + 1)
									+ getResources().getString(R.string.layer_label_size_px));
							labelPreview.invalidate();
						}
					}
				}
		);
	}

	/**
	 * Copies the symbolizers' colors, size, mark and halo state into the simple-style controls and
	 * preview.
	 */
	private void updatePreview() {
		symbolColorView.setBackgroundColor(pointSymbolizer.getPointPaint()
				.getColor());
		haloColorView.setBackgroundColor(haloSymbolizer.getPointPaint()
				.getColor());
		symbolSize.setProgress((int) pointSymbolizer.getPointSize());
		symbolSizeInPixels.setText((int) pointSymbolizer.getPointSize() + getResources().getString(R.string.layer_label_size_px));
		symbolMark.setCurrentOptionIndex(getSymbolIndex(pointSymbolizer
				.getPointStyle()));
		if (haloSet) {
			haloToggle.setChecked(true);
			pointPreview.setHalo(true);
			haloColorFrame.setVisibility(View.VISIBLE);
		} else {
			haloToggle.setChecked(false);
			pointPreview.setHalo(false);
			haloColorFrame.setVisibility(View.GONE);
		}
	}

/**
 * Returns the last matching index, or 0 when the mark is not one of AVAILABLE_SYMBOLS.
 */
private int getSymbolIndex(PointSymbolizer.Marks mark) {
	int index = 0;
	for (int i = 0; i < AVAILABLE_SYMBOLS.length; i++)
		if (AVAILABLE_SYMBOLS[i].equals(mark))
			index = i;
	return index;
}

/**
 * Builds a new list of preview views on each call and stores it in symbolOptions; entry i shows
 * AVAILABLE_SYMBOLS[i].
 */
private List<PointSymbolOptionPreview> getSymbolOptions() {
		symbolOptions = new ArrayList<>(AVAILABLE_SYMBOLS.length);
		for (PointSymbolizer.Marks symbol : AVAILABLE_SYMBOLS) {
			PointSymbolOptionPreview option = new PointSymbolOptionPreview(
					getContext(), symbol);
			symbolOptions.add(option);
		}
		return symbolOptions;
	}

	@Override
	public void onOptionChanged(int newOptionIndex) {
		Log.d("PointSymbolChooser", "Setting option to " + newOptionIndex);
		// The index is mapped back to a mark through a freshly built option list and handed to the
		// preview.
		PointSymbolizer.Marks newMark = getSymbolOptions().get(newOptionIndex).getMark();
		pointPreview.animatedSetMark(newMark);
	}

	/**
	 * Writes the edited state into the rules and returns the rules to be saved.
	 */
	@Override
	public ArrayList<Rule> prepareStyledRule() {

		// For unique values or classification every rule gets the same text symbolizer instance
		// and the same scale range, read from the scale fields.
		if (mRules != null && (styleType == UNIQUE_VALUES || styleType == CLASSIFICATION)) {

			// A label is written only if one exists and the field is not the none entry; choosing
			// none keeps textSymbolizer in memory but leaves it out here.
			if(textSymbolizer != null && !labelField.getText().toString().equals(getResources().getString(R.string.layer_label_none)))
			{
				// Horizontal anchor is centered and displacement capped at 50 before saving.
				textSymbolizer.setLabelAnchorPointX("0.5");
				textSymbolizer.setMaxDisplacement(50);

				for (Rule r : mRules) {
					r.clearTextSymbolizers();
					r.addTextSymbolizer(textSymbolizer);
					// An empty field means no bound (0 or Float.MAX_VALUE); text that is not a
					// number makes Float.valueOf throw NumberFormatException.
					if (!visibilityAbove.getText().toString().isEmpty())
						r.setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
					else
						r.setMinScale(0);
					if (!visibilityUnder.getText().toString().isEmpty())
						r.setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
					else
						r.setMaxScale(Float.MAX_VALUE);
				}

			} else {
				for (Rule r : mRules) {
					r.clearTextSymbolizers();
					if (!visibilityAbove.getText().toString().isEmpty())
						r.setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
					else
						r.setMinScale(0);
					if (!visibilityUnder.getText().toString().isEmpty())
						r.setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
					else
						r.setMaxScale(Float.MAX_VALUE);
				}
			}
			return mRules;
		} else if (styleType == SIMPLE_STYLE){

		// The first rule is rebuilt from scratch: the halo, if enabled, is added before the main
		// symbol, the order the constructor expects when it reads two point symbolizers back.
		mRules.get(0).clearPointSymbolizers();
		mRules.get(0).clearTextSymbolizers();

		if (!visibilityAbove.getText().toString().isEmpty())
			mRules.get(0).setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
		else
			mRules.get(0).setMinScale(0);
		if (!visibilityUnder.getText().toString().isEmpty())
			mRules.get(0).setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
		else
			mRules.get(0).setMaxScale(Float.MAX_VALUE);

		if (haloSet) {
			mRules.get(0).addPointSymbolizer(haloSymbolizer);
		}

		if(textSymbolizer != null && !labelField.getText().toString().equals(getResources().getString(R.string.layer_label_none)))
		{
			textSymbolizer.setLabelAnchorPointX("0.5");
			textSymbolizer.setMaxDisplacement(50);
			mRules.get(0).addTextSymbolizer(textSymbolizer);

		}
		mRules.get(0).addPointSymbolizer(pointSymbolizer);
		// Simple style clears the filter, and only the first rule is returned.
		mRules.get(0).setFilter(null);

			ArrayList<Rule> rules = new ArrayList<>();
		rules.add(mRules.get(0));

			return rules;

		}
		// Reached only if no prepareView overload has set styleType.
		return null;
	}

	@Override
	public boolean hasPreparedStyledRule() {
		// Reports a result as available in both modes.
		return true;
	}


	/**
	 * Replaces the point symbolizers of the rule at position in the list with the given ones and
	 * refreshes the list; every element must be a PointSymbolizer or the cast throws
	 * ClassCastException.
	 */
	@Override
	public void updateAdapter(Context context,
			ArrayList<BaseSymbolizer> styledRule, int position) {
		adapter.getItem(position).clearPointSymbolizers();
		ArrayList<PointSymbolizer> point = new ArrayList<PointSymbolizer>();
		for (BaseSymbolizer b : styledRule) {
			point.add((PointSymbolizer) b);

		}
		for (PointSymbolizer p : point) {
			adapter.getItem(position).addPointSymbolizer(p);

		}
		adapter.notifyDataSetChanged();

	}

	/**
	 * Spreads numberOfRules colors around the hue circle from a random start, stepping 360 / n
	 * degrees with integer division and lowering saturation by 1 / (n / 6) per color, back to 1
	 * whenever it would reach 0. For n = 12 the step is 30 degrees and saturation alternates 1,
	 * 0.5; for n below 6, n / 6 is 0, the saturation step is infinite and saturation stays 1; n =
	 * 0 throws ArithmeticException.
	 */
	private ArrayList<Integer> getColors(int numberOfRules) {
		int number = numberOfRules;
		ArrayList<Integer> colors = new ArrayList<Integer>();
		float change = 360 / number;
		float changeS = (float) 1 / (number / 6);
		float maxX = 360;

		Random rand = new Random();
		float current = rand.nextFloat() * maxX;
		float currentS = 1;

		float current1;
		for (; number > 0; number--) {
			if ((current + change) > maxX)
				current1 = current + change - 360;
			else
				current1 = current + change;
			current = current1;

			float[] test = new float[] { current, currentS, 1 };
			if ((currentS - changeS) > 0)
				currentS = currentS - changeS;
			else
				currentS = 1;

			colors.add(Color.HSVToColor(test));
		}
		return colors;
	}

	/**
	 * Like getColors, but each hue step adds an extra 60 degrees, and saturation and value change
	 * only after colors where the remaining count is a multiple of 6, value cycling through 0.7,
	 * 0.9, 0.6, 0.8 and 1. For n = 12, changeS is 0.6 / 2 = 0.3: the first color uses saturation 1
	 * and value 1, the next six 0.7 and 0.7, the last five 0.4 and 0.9.
	 */
	private ArrayList<Integer> getColorsNew2(int numberOfRules) {
		int number = numberOfRules;
		ArrayList<Integer> colors = new ArrayList<Integer>();
		float change = 360 / number;
		float changeS = (float) (0.6) / (number / 6);
		float currentV = 1;
		float maxX = 360;

		Random rand = new Random();
		float current = rand.nextFloat() * maxX;
		float currentS = 1;

		float current1;

		float variableValues[] = { (float) 0.7, (float) 0.9, (float) 0.6,
				(float) 0.8, 1 };
		int k = 0;
		for (; number > 0; number--) {
			if ((current + change + 60) > maxX)
				current1 = current + change + 60 - 360;
			else
				current1 = current + change + 60;
			current = current1;

			float[] test = new float[] { current, currentS, currentV };

			if (number % 6 == 0) {
				if ((currentS - changeS) > 0)
					currentS = currentS - changeS;
				else
					currentS = 1;

				if (k > 4) {
					k = 0;
				}
				currentV = variableValues[k++];
			}

			colors.add(Color.HSVToColor(test));
		}

		return colors;
	}


	@Override
	public void onClick(View v) {
	// Anchor buttons highlight the chosen one, reset the other two and store the matching vertical
	// anchor on the label.
	if (v.getId() == R.id.buttonTop) {
		top.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
		center.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
		under.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
		textSymbolizer.setLabelAnchorPointY("1.0f");
		} else if (v.getId() == R.id.buttonCenter) {
		top.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
		center.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
		under.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
		textSymbolizer.setLabelAnchorPointY("0.5f");
		} else if (v.getId() == R.id.buttonUnder) {
		top.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
		center.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
		under.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
		textSymbolizer.setLabelAnchorPointY("0.0f");
		} else if (v.getId() == R.id.style_label_color) {
	// Each color dialog opens on the current color; OK updates both the symbolizer and its swatch,
	// while cancel changes nothing.
	AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(),
			pointSymbolizer.getPointPaint().getColor(), false,
			new AmbilWarnaDialog.OnAmbilWarnaListener() {
				@Override
				public void onOk(AmbilWarnaDialog dialog,
												 int color) {
					pointSymbolizer.setPointColor(color);
					symbolColorView.setBackgroundColor(color);
					pointPreview.invalidate();
				}

				@Override
				public void onCancel(AmbilWarnaDialog dialog) {
				}
			});
					dialog.show();
	} else if (v.getId() == R.id.halo_color_frame) {
	AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(),
			haloSymbolizer.getPointPaint().getColor(), false,
			new AmbilWarnaDialog.OnAmbilWarnaListener() {
				@Override
				public void onOk(AmbilWarnaDialog dialog,
												 int color) {
					haloSymbolizer.setPointColor(color);
					haloColorView.setBackgroundColor(color);
					pointPreview.invalidate();
				}

				@Override
				public void onCancel(AmbilWarnaDialog dialog) {
				}
			});
			dialog.show();
	} else if (v.getId() == R.id.buttonBolt) {
		// Bold and italic toggle between the named value and an empty string, and the preview is
		// handed the symbolizer again so it redraws.
		if(bold) {
			textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
			textSymbolizer.setLabelFontWeight("");
			bold=false;
		} else {
			textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
			textSymbolizer.setLabelFontWeight("bold");
			bold=true;
		}
		labelPreview.setLabelSymbolizer(textSymbolizer);
	} else if (v.getId() == R.id.buttonItalic) {
		if(italic) {
			textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
			textSymbolizer.setLabelFontStyle("");
			italic=false;
		} else {
			textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
			textSymbolizer.setLabelFontStyle("italic");
			italic=true;
		}
		labelPreview.setLabelSymbolizer(textSymbolizer);
	} else if (v.getId() == R.id.layer_label_color) {
	AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(),
			textSymbolizer.getLabelColor(), false,
			new AmbilWarnaDialog.OnAmbilWarnaListener() {
				@Override
				public void onOk(AmbilWarnaDialog dialog,
												 int color) {
					mLabelColorView.setBackgroundColor(color);
					textSymbolizer.setLabelFillColor(color);
					labelPreview.setLabelSymbolizer(textSymbolizer);
				}

				@Override
				public void onCancel(AmbilWarnaDialog dialog) {
				}
			});
				dialog.show();
	} else if (v.getId() == R.id.layer_label_contour_color) {
	AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(),
			textSymbolizer.getLabelHaloColor(), false,
			new AmbilWarnaDialog.OnAmbilWarnaListener() {
				@Override
				public void onOk(AmbilWarnaDialog dialog,
												 int color) {
					mLabelContourColorView.setBackgroundColor(color);
					textSymbolizer.setLabelHaloFill(color);
					labelPreview.invalidate();
				}

				@Override
				public void onCancel(AmbilWarnaDialog dialog) {
				}
			});
				dialog.show();
	}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Tells the two watched fields apart by comparing the hash of each field's current text with
	 * that of the changed text.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		/** Column Edit Text **/
	if (labelField.getText().hashCode() == s.hashCode()) {
		String field = s.toString();
		// The none entry hides the label settings and preview text but keeps textSymbolizer;
		// prepareStyledRule then skips it because of the field text.
		if (field.equals(getResources().getString(R.string.layer_label_none))) {
			labelSettings.setVisibility(View.GONE);
			labelPreview.setLabelTextVisable(false);
		} else if (!field.isEmpty()) {
	// The first real column creates a black label of size 36 on the first rule, with the point's
	// name and scale range, then fills the label controls through setInitialTextSymbolizer.
	if(textSymbolizer == null){
		TextSymbolizer textSymbolizer = new TextSymbolizer(pointSymbolizer.getSldName(), pointSymbolizer.getMinScale(),pointSymbolizer.getMaxScale());
		textSymbolizer.setLabelFillColor(Color.BLACK);
		textSymbolizer.setLabelFontSize(36);
		this.textSymbolizer=textSymbolizer;
		mRules.get(0).addTextSymbolizer(this.textSymbolizer);
		labelPreview.setLabelSymbolizer(this.textSymbolizer);
		setInitialTextSymbolizer();

	}

	// The label content is replaced so it holds exactly the one column typed or chosen.
	LabelContent label = new LabelContent();
	label.addLabelColumn(field);
	textSymbolizer.setLabelContent(label);
	labelSettings.setVisibility(View.VISIBLE);
	labelPreview.setLabelTextVisable(true);
	}
		labelPreview.invalidate();
	} else if (labelContour.getText().hashCode() == s.hashCode()) {
// Empty text leaves the halo unchanged. With contour restores the remembered radius, or 3
// (progress 0) if none; without contour sets radius 0 but keeps currentHaloSize, so the radius
// comes back when contour is chosen again.
String option = s.toString();
		if (!option.isEmpty()) {
	if (option.equals(getResources()
			.getString(R.string.layer_label_with_contour))) {
		mLabelHaloColor.setVisibility(View.VISIBLE);
		mLabelHaloRadius.setVisibility(View.VISIBLE);
		if(currentHaloSize==0){
			textSymbolizer.setLabelHaloRadius(3);
			currentHaloSize = 3;
			mHaloSize.setProgress((Math.round(textSymbolizer.getLabelHaloRadius()) - MIN_HALO_SIZE)/3);
		} else {
			textSymbolizer.setLabelHaloRadius(currentHaloSize);
		}
	} else {
		mLabelHaloColor.setVisibility(View.GONE);
		mLabelHaloRadius.setVisibility(View.GONE);
		textSymbolizer.setLabelHaloRadius(0);

	}
		labelPreview.invalidate();
		}
	}
	}

	/**
	 * Only shows or hides the halo; haloSymbolizer keeps its size and color either way, and
	 * haloSet decides whether prepareStyledRule includes it.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			haloSet = true;
			haloColorFrame.setVisibility(View.VISIBLE);
			pointPreview.setHalo(true);
		} else {
			haloSet = false;
			haloColorFrame.setVisibility(View.GONE);
			pointPreview.setHalo(false);
		}

	}
}

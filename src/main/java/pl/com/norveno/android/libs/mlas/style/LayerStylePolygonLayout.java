/*
 * Builds an Android editor view for the style of a polygon layer. It has three tabs: fill and
 * stroke style, label, and visible scale range. The constructor reads the first rule of the list
 * it is given. That rule's text symbolizer seeds the label controls, its min and max scales seed
 * the two scale fields, and its one or two polygon symbolizers (underline first, then main) become
 * the objects being edited. When the first rule has a filter expression, every rule is listed
 * through an adapter as unique values or a classification; otherwise the simple-style controls are
 * wired. Dropdown text changes, clicks, colour dialogs and seek bars change the symbolizers in
 * place and redraw the previews. prepareStyledRule then writes the scale and label choices back
 * into the rules and returns them.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.views.ClearableInstantAutoComplete;
import pl.com.norveno.android.libs.commons.views.InstantAutoComplete;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.style.adapters.RulesPolygonsListAdapter;
import pl.com.norveno.android.libs.mlas.style.views.FillStyle;
import pl.com.norveno.android.libs.mlas.style.views.LineStyle;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserScroll;
import pl.com.norveno.android.libs.mlas.style.views.OptionChooserView;
import pl.com.norveno.android.libs.mlas.style.views.PolygonFillMarkPreview;
import pl.com.norveno.android.libs.mlas.style.views.StyleLabelPreview;
import pl.com.norveno.android.libs.mlas.style.views.StylePolygonPreview;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.ShapeSymbols;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.sld.TextSymbolizer;
import pl.com.norveno.android.sld.filter.FilterExpression;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * This one object is the listener for the symbol chooser, every clickable row and button, all four
 * dropdown fields and all seek bars. Each callback works out which control fired by comparing view
 * ids or, for text, the field's Editable.
 */
public class LayerStylePolygonLayout extends StylerView implements OptionChooserScroll.OnOptionChangedListener,
		View.OnClickListener, TextWatcher, SeekBar.OnSeekBarChangeListener {
	
	private static final String TAG = LayerStylePolygonLayout.class
			.getSimpleName();

	/**
	 * The order of this array is the option order. getSymbolOptions builds one preview per entry
	 * in this order, so an index reported by the chooser is used directly as an index into this
	 * array, and getSymbolIndex maps a stored symbol back to the same position.
	 */
	private static final ShapeSymbols[] AVAILABLE_SYMBOLS = {
			ShapeSymbols.BACKSLASH, ShapeSymbols.CARROW, ShapeSymbols.DOT,
			ShapeSymbols.HORLINE, ShapeSymbols.OARROW, ShapeSymbols.PLUS,
			ShapeSymbols.SLASH, ShapeSymbols.TIMES, ShapeSymbols.VERTLINE };

	/**
	 * Settings for styles/symbolizers created by the Styler
	 */
	private static final float[] STYLER_SOLID_LINE = { 1f, 0f };
	/**
	 * Both arrays serve as DashPathEffect intervals and are also stored on the symbolizer. {1, 0}
	 * draws an unbroken line, and this one alternates 30 units drawn with 30 skipped.
	 */
	private static final float[] STYLER_DASHED_LINE = { 30f, 30f };
	/**
	 * Used for the default stroke of a new polygon and also as the stroke width of the marks in a
	 * pattern fill.
	 */
	private static final int DEFAULT_STROKE_WIDTH = 3;
	private static final int DEFAULT_STROKE_COLOR = Color.BLACK;
	private static final int DEFAULT_FILL_COLOR = Color.BLUE;
	private static final int DEFAULT_PATTERN_SIZE = 30;
	/**
	 * The line width bar starts at zero, so width = progress + 1. For example, progress 2 gives a
	 * 3 px line, and a 3 px stroke sets progress 2.
	 */
	private static final int MIN_STROKE_WIDTH = 1;

	/**
	 * Stores the style/symbolizers
	 */
	private PolygonSymbolizer polygonSymbolizer;
	/**
	 * With two polygon symbolizers in the rule, index 0 is taken as this underline. In simple mode
	 * one is created if it is missing. It is written back into the rule only for the
	 * dashed-with-colour line style, and its stroke width follows the main stroke.
	 */
	private PolygonSymbolizer underlineSymbolizer;

	/**
	 * Preview of the style (main and underline)
	 */
	private StylePolygonPreview polygonPreview;

	/**
	 * Chooser view holding the filling pattern symbols
	 */
	OptionChooserView pointSymbolChooser;

	/**
	 * Chooses the symbol for the filling pattern
	 */
	private OptionChooserScroll fillPatternMark;

	/**
	 * List of options (symbols) for a filling pattern
	 */
	private List<PolygonFillMarkPreview> symbolOptions;

	/**
	 * Views used by the "symbol choose" option
	 */
	private View fillStyleChooser;
	private View fillAlpha;
	private RelativeLayout fillColor;
	private View fillColorView;
	private RelativeLayout strokeColor;
	private View strokeColorView;
	private RelativeLayout secondStrokeColor;
	private View secondStrokeColorView;
	private View lineWidth;
	private SeekBar mLineWidth;
	private TextView lineWidthInPx;
	/**
	 * This bar holds the inverted alpha: progress = 255 - alpha, so 0 is fully opaque. Its text
	 * shows round(progress / 2.55) percent. For example, alpha 204 gives progress 51 and "20".
	 */
	private SeekBar fillInvAlphaView;
	private TextView fillOpacityInProcent;

	/**
	 * Currently selected line and fill styles
	 */
	private LineStyle mSelectedLineStyle = LineStyle.SOLID;
	/**
	 * These two selections decide which controls are visible and what prepareStyledRule keeps or
	 * removes. NONE does not strip the fill or stroke until that method runs.
	 */
	private FillStyle mSelectedFillStyle = FillStyle.NONE;

	/**
	 * The dropdowns hold display text, not indices. afterTextChanged compares the typed or picked
	 * text with these localized strings to find the selected style.
	 */
	private String lineStyleNoneText;
	private String lineStyleSolidText;
	private String lineStyleDashedText;
	private String lineStyleDashedWithColorText;
	private String mFillStyleNone;
	private String mFillStyleSolid;
	private String mFillStylePattern;

	/**
	 * Dropdown autocomplete lists
	 */
	private InstantAutoComplete mLineStyle;
	private ArrayAdapter<String> mLineStyleAdapter;
	private InstantAutoComplete mFillStyle;
	private ArrayAdapter<String> mFillStyleAdapter;

	/**
	 * Label settings
	 */
	private InstantAutoComplete labelField; //  Dropdown with list of fields and "none" option
	private InstantAutoComplete labelContour;
	private RelativeLayout mLabelColor;
	private View mLabelColorView;
	private View mLabelContourColorView;
	private RelativeLayout mLabelHaloRadius;
	private RelativeLayout mLabelHaloColor;
	private SeekBar mHaloSize;
	private TextView haloSizeValue;
	private SeekBar mFontSize;
	private TextView fontSizeValue;
	Button textButtonBold;
	Button textButtonItalic;
	private StyleLabelPreview labelPreview;
	private LinearLayout labelSettings; // This is showed/enabled when actual label is set

	/**
	 * These mirror the bold and italic toggle states. setInitialTextSymbolizer reads them from the
	 * symbolizer, and onClick flips them.
	 */
	Boolean bold = false;
	Boolean italic = false;
	/**
	 * The font size bar starts at zero, so size = progress + 24. The text beside it shows size /
	 * 3, so size 36 is progress 12 and reads "12".
	 */
	private static final int MIN_FONT_SIZE = 24;
	/**
	 * The halo bar steps in threes: radius = progress * 3 + 3, so progress 2 gives radius 9, shown
	 * as "3".
	 */
	private static final int MIN_HALO_SIZE = 3;
	/**
	 * Being static, this value is shared by every instance of the class. It remembers the last
	 * non-zero halo radius so that switching the contour off and on again restores it; 0 means no
	 * radius has been chosen yet.
	 */
	private static int currentHaloSize = 0;
	
	private ClearableInstantAutoComplete visibilityUnder; // Up to this scale layer is visible
	private ClearableInstantAutoComplete visibilityAbove; // Above this layer is visible
	private ArrayAdapter<String> mVisibilityStyleAdapterAbove; // Scale list adapter
	private ArrayAdapter<String> mVisibilityStyleAdapterUnder; // Scale list adapter

	// Style types
	private static final int SIMPLE_STYLE = 0;
	private static final int UNIQUE_VALUES = 1;
	private static final int CLASSIFICATION = 2;
	
	// Symbolizer for labels
	private TextSymbolizer textSymbolizer;
	ArrayList<String> attributes; // list of layer attributes offered as label fields
	/**
	 * prepareView sets this to one of the three constants above. prepareStyledRule returns null
	 * for any other value.
	 */
	int styleType = -1; // default - undefined state
	RulesPolygonsListAdapter adapter; // adapter for classification/unique values support
	LinearLayout view; // container of the style tab
	String tabelName; // name of the styled table
	private ArrayList<Rule> mRules; // list of rules passed between views
	TabHost mTabHost; // base for tabs
	TextView column_name; // column used for unique values/classification

	/**
	 * Preconditions: wrappedRules is non-null and not empty, and its first rule has one or two
	 * polygon symbolizers. columns must be non-null, because it is appended to the label list.
	 * context must be an Activity, because prepareView casts it to set the title. Breaking any of
	 * these throws.
	 */
	public LayerStylePolygonLayout(Context context, ArrayList<Rule> wrappedRules,
			ArrayList<String> columns, String aTableName) {
		super(context);
		
		tabelName = aTableName;

		if (wrappedRules == null) {
			throw new IllegalArgumentException("Null rule passed as argument");
		}

		// The label comes only from the first rule's first text symbolizer. It stays null when
		// that rule has none, until a label column is picked.
		textSymbolizer = (wrappedRules.get(0).getTextSymbolizers().size() > 0) ? wrappedRules
				.get(0).getTextSymbolizers().get(0) : null;
		attributes = columns;
		
		// Inflate common part of tabs view and setup the tabs
		LayoutInflater.from(context).inflate(R.layout.layer_polygon, this);
		// mRules must be assigned before setScale, which reads the first rule's scales.
		mRules = wrappedRules;
		
		// Setup tabs for common widgets
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// A TabHost found through findViewById must have setup() called before tabs can be added.
		mTabHost.setup();
		TabHost.TabSpec style_tab = mTabHost
				.newTabSpec(context.getString(R.string.styler_label_style))
				.setIndicator(context.getString(R.string.styler_label_style))
				.setContent(R.id.layer_style_polygon);
		mTabHost.addTab(style_tab);
		TabHost.TabSpec label_tab = mTabHost
				.newTabSpec(context.getString(R.string.styler_label_label))
				.setIndicator(context.getString(R.string.styler_label_label))
				.setContent(R.id.layer_style_label);
		mTabHost.addTab(label_tab);
		TabHost.TabSpec scale_tab = mTabHost
				.newTabSpec(context.getString(R.string.styler_label_scale))
				.setIndicator(context.getString(R.string.styler_label_scale))
				.setContent(R.id.layer_style_scale);
		mTabHost.addTab(scale_tab);

		// Add original content to style view
		LayoutInflater inflaterSimple = LayoutInflater.from(context);
		view = (LinearLayout) findViewById(R.id.layer_style_polygon);
		
		// The label controls are wired before the style content is added, because their views
		// belong to the common layout and the label text listener needs textSymbolizer and
		// attributes already set.
		intTextSymbolizerControls(context);

		setScale(context);
		
		// validate content of passed rules
		List<PolygonSymbolizer> symbolizerList = mRules.get(0)
				.getPolygonSymbolizers();
		// Zero or more than two symbolizers throws. Two are read as underline (index 0) and main
		// (index 1), the same order prepareStyledRule writes them back in.
		if (symbolizerList.isEmpty() || symbolizerList.size() > 2) {
			throw new IllegalArgumentException(
					"Cannot edit rule with no or more than 2 symbolizers");
		} else if (symbolizerList.size() == 1) {
			polygonSymbolizer = symbolizerList.get(0);
		} else {
			underlineSymbolizer = symbolizerList.get(0);
			polygonSymbolizer = symbolizerList.get(1);
		}

		// Check what type of style and prepare view.
		if (wrappedRules.get(0).getRuleFilterExpression() != null) {
			RelativeLayout content = (RelativeLayout) inflaterSimple.inflate(
					R.layout.layer_style_list, null);
			view.addView(content);

			column_name = (TextView) findViewById(R.id.column_name);
			column_name.setText(FilterExpression
					.getFilterProrertyName(wrappedRules.get(0)
							.getRuleFilterExpression1()));
			prepareView(context, mRules);
		} else {
			LinearLayout content = (LinearLayout) inflaterSimple.inflate(
					R.layout.layer_style_polygon, null);
			view.addView(content);
			prepareView(context);
		}
	}

	/**
	 * Replaces the fill with a solid one that keeps the current main colour, with that colour's
	 * alpha as opacity. For example, 0x80FF0000 gives opacity 128. Any pattern mark is dropped.
	 */
	private void makeFillSolid(PolygonSymbolizer result) {
		final Fill fill = new Fill();
		final int oldColor = result.getMainColor();
		fill.setFillColor(oldColor);
		int opacity = Color.alpha(oldColor);
		fill.setFillOpacity(opacity);
		result.setFill(fill);
	}

	/**
	 * Alpha is forced to 255 on the old fill before the main colour is read, so the pattern marks
	 * get an opaque version of the current colour as their stroke. A new Fill then replaces the
	 * old one, with the chooser's symbol, size 30 and mark width 3.
	 */
	private void makeFillPattern(PolygonSymbolizer result) {
		Fill fill = new Fill();
		result.setFillColorAlpha(255);
		int color = result.getMainColor();
		fill.setFillMark(AVAILABLE_SYMBOLS[this.fillPatternMark
				.getCurrentOptionIndex()].toString());
		fill.setGraphicsFillSize(DEFAULT_PATTERN_SIZE);
		fill.setFillMarkStrokeWidth(DEFAULT_STROKE_WIDTH);
		fill.setFillMarkStrokeColor(color);
		result.setFill(fill);
	}

	/**
	 * Both the stored dash array and the live stroke Paint are updated, so the preview and the
	 * saved style agree. The phase is 0.
	 */
	private void makeLineSolid(PolygonSymbolizer result) {
		result.setStrokeDashArray(STYLER_SOLID_LINE);
		result.getPolygonStrokePaint().setPathEffect(
				new DashPathEffect(STYLER_SOLID_LINE, 0f));
	}

	private void makeLineDashed(PolygonSymbolizer result) {
		result.setStrokeDashArray(STYLER_DASHED_LINE);
		result.getPolygonStrokePaint().setPathEffect(
				new DashPathEffect(STYLER_DASHED_LINE, 0f));
	}

	/**
	 * Gives the underlay a fresh stroke. It keeps the underlay's own stroke colour, or black if it
	 * has none, and copies the width from the main stroke Paint. Because of that width, it runs
	 * after createDefaultFillAndStroke has ensured the main symbolizer has a stroke.
	 */
	private void makeUnderlayDefault(PolygonSymbolizer underlay,
			PolygonSymbolizer result) {
		Stroke underlayStroke = new Stroke();
		int underlineStrokeColor = DEFAULT_STROKE_COLOR;
		if (!underlay.hasNoStroke()) {
			underlineStrokeColor = underlay.getPolygonStrokePaint().getColor();
		}
		underlayStroke.setStrokeWidth(result.getPolygonStrokePaint()
				.getStrokeWidth());
		underlayStroke.setStrokeColor(underlineStrokeColor);
		underlay.setStroke(underlayStroke);
	}

	/**
	 * Makes sure the main symbolizer has a fill (blue) and a stroke (black, width 3), so every
	 * control has a value to show. The selected styles were read earlier, so a NONE choice stays
	 * NONE and prepareStyledRule removes these defaults again.
	 */
	private void createDefaultFillAndStroke(PolygonSymbolizer result) {
		if (result.hasNoFill()) {
			Log.d(TAG, "Creating default fill");
			Fill fill = new Fill();
			fill.setFillColor(DEFAULT_FILL_COLOR);
			result.setFill(fill);
		}

		if (result.hasNoStroke()) {
			Log.d(TAG, "Creating default stroke");
			Stroke stroke = new Stroke();
			stroke.setStrokeColor(DEFAULT_STROKE_COLOR);
			stroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
			result.setStroke(stroke);
		}
	}

	/**
	 * Initialise view
	 * 
	 * @param context
	 * @param wrappedRules
	 *            - list of rules
	 */
	private void prepareView(Context context, ArrayList<Rule> wrappedRules) {

		// getFilterType on the first rule's filter picks the mode: true means unique values, false
		// means classification. The Activity title is set to match.
		if (FilterExpression.getFilterType(wrappedRules.get(0)
				.getRuleFilterExpression1())) {
			styleType = UNIQUE_VALUES;
			((Activity) context).setTitle(getResources().getString(
					R.string.style_unique_values));
		} else {
			styleType = CLASSIFICATION;
			((Activity) context).setTitle(getResources().getString(
					R.string.style_classification));
		}

		ListView list = (ListView) findViewById(android.R.id.list);
		
		// The list sits inside a scrolling parent. On press the parent is told not to take over
		// the touch, so the list itself scrolls, and on release the parent is allowed again. The
		// event is passed on to the list and then reported as handled.
		list.setOnTouchListener(new View.OnTouchListener() {
		    // Setting on Touch Listener for handling the touch inside ScrollView
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    // Disallow the touch request for parent scroll on touch of child view
		        int action = event.getAction();
		        switch (action)
		        {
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

		// The third argument is true only for unique values.
		adapter = new RulesPolygonsListAdapter(context, wrappedRules,
				styleType == UNIQUE_VALUES); // title - symbol label or lower/upper bound
		list.setAdapter(adapter);

	}

	/**
	 * Initialise view of simple style
	 * 
	 * @param context
	 */
	private void prepareView(Context context) {
		// The fill and line styles are read from the symbolizer before createDefaultFillAndStroke
		// runs. Otherwise the defaults would make a missing fill or stroke look present.
		styleType = SIMPLE_STYLE;
		
		((Activity) context).setTitle(getResources().getString(
				R.string.style_simple));
		if (polygonSymbolizer.hasNoFill()) {
			mSelectedFillStyle = FillStyle.NONE;
		} else if (polygonSymbolizer.hasPatternFill()) {
			mSelectedFillStyle = FillStyle.PATTERN;
		} else {
			mSelectedFillStyle = FillStyle.SOLID;
		}

		if (polygonSymbolizer.hasNoStroke()) {
			mSelectedLineStyle = LineStyle.NONE;
		} else {
			if (polygonSymbolizer.hasSolidStroke()) {
				mSelectedLineStyle = LineStyle.SOLID;
			} else {
				// Any non-solid stroke is treated as dashed. It becomes dashed-with-colour when
				// the rule also had an underline. makeLineDashed replaces whatever dash intervals
				// the rule held with 30/30.
				if (underlineSymbolizer == null) {
					mSelectedLineStyle = LineStyle.DASHED;
					makeLineDashed(polygonSymbolizer);
				} else {
					mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
					makeLineDashed(polygonSymbolizer);
				}
			}
		}

		// A stand-alone underline gets the main symbolizer's name and scale range, so the second
		// colour and width controls always have an object to write to.
		if (underlineSymbolizer == null) {
			underlineSymbolizer = new PolygonSymbolizer(
					polygonSymbolizer.getSldName(),
					polygonSymbolizer.getMinScale(),
					polygonSymbolizer.getMaxScale());
		}

		createDefaultFillAndStroke(polygonSymbolizer);
		makeUnderlayDefault(underlineSymbolizer, polygonSymbolizer);

		polygonPreview = (StylePolygonPreview) findViewById(R.id.style_polygon_preview);
		polygonPreview.setPolygonSymbolizer(polygonSymbolizer);
		polygonPreview.setUnderlineSymbolizer(underlineSymbolizer);

		pointSymbolChooser = (OptionChooserView) findViewById(R.id.fill_symbol_chooser);
		pointSymbolChooser.setSymbolOptions(getSymbolOptions());
		pointSymbolChooser.setOnSymbolChangedListener(this);

		// The scroll that holds the current pattern index lives inside the chooser view.
		// makeFillPattern and updatePreview read and set its index.
		fillPatternMark = (OptionChooserScroll) pointSymbolChooser
				.findViewById(R.id.symbol_scroll);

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

		lineStyleNoneText = context.getString(R.string.style_line_none);
		lineStyleSolidText = context.getString(R.string.style_line_solid);
		lineStyleDashedText = context.getString(R.string.style_line_dashed);
		lineStyleDashedWithColorText = context
				.getString(R.string.style_line_dashed_with_color);

		// Add styles to drop
		mLineStyle = (InstantAutoComplete) findViewById(R.id.style_line_style);
		mLineStyleAdapter = new ArrayAdapter<String>(context,
				R.layout.dropdown_item, new ArrayList<String>());

		mLineStyleAdapter.add(lineStyleNoneText);
		mLineStyleAdapter.add(lineStyleSolidText);
		mLineStyleAdapter.add(lineStyleDashedText);
		mLineStyleAdapter.add(lineStyleDashedWithColorText);

		mLineStyle.setAdapter(mLineStyleAdapter);

		mFillStyleNone = context.getString(R.string.style_fill_none);
		mFillStyleSolid = context.getString(R.string.style_fill_solid);
		mFillStylePattern = context.getString(R.string.style_fill_pattern);

		mFillStyle = (InstantAutoComplete) findViewById(R.id.style_fill_style);
		mFillStyleAdapter = new ArrayAdapter<String>(context,
				R.layout.dropdown_item, new ArrayList<String>());
		mFillStyleAdapter.add(mFillStyleNone);
		mFillStyleAdapter.add(mFillStyleSolid);
		mFillStyleAdapter.add(mFillStylePattern);
		mFillStyle.setAdapter(mFillStyleAdapter);

		// The controls are filled while the dropdown text listeners are not yet attached. Setting
		// the dropdown text in updateTextFields therefore does not fire afterTextChanged and
		// rebuild the fill or stroke.
		updatePreview();

		mLineStyle.addTextChangedListener(this);
		mFillStyle.addTextChangedListener(this);
	}

	/**
	 * Adds nothing to the superclass state; the edited symbolizers live only in the fields of this
	 * view.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		return super.onSaveInstanceState();
	}

	/**
	 * Initialize and setup the controls for text/labels
	 * 
	 * @param ctx
	 *            - view context
	 */
	private void intTextSymbolizerControls(Context ctx) {
		labelPreview = (StyleLabelPreview) findViewById(R.id.style_label_preview);
		labelField = (InstantAutoComplete) findViewById(R.id.layer_label_field);
		// This listener is attached before the field text is set below. Setting the text fires
		// afterTextChanged, which either hides the label settings ("none") or applies the existing
		// column and shows them.
		labelField.addTextChangedListener(this);

		labelContour = (InstantAutoComplete) findViewById(R.id.layer_label_contour);
		mLabelHaloColor = (RelativeLayout) findViewById(R.id.layer_label_contour_color);
		mLabelHaloRadius = (RelativeLayout) findViewById(R.id.layer_label_holo_radius_view);

		labelSettings = (LinearLayout) findViewById(R.id.layer_label_settings);

		mLabelColorView = findViewById(R.id.layer_label_color_view);
		mLabelContourColorView = findViewById(R.id.layer_label_contour_color_view);
		mLabelColor = (RelativeLayout) findViewById(R.id.layer_label_color);

		mFontSize = (SeekBar) findViewById(R.id.layer_label_size_bar);
		fontSizeValue = (TextView) findViewById(R.id.layer_label_size_bar_in_px);

		mHaloSize = (SeekBar) findViewById(R.id.layer_label_halo_size);
		haloSizeValue = (TextView) findViewById(R.id.layer_label_holo_in_px);

		textButtonBold = (Button) findViewById(R.id.buttonBolt);
		textButtonBold.setOnClickListener(this);

		textButtonItalic = (Button) findViewById(R.id.buttonItalic);
		textButtonItalic.setOnClickListener(this);

		if (textSymbolizer != null) { // Set up label preview and other
			labelPreview.setLabelSymbolizer(textSymbolizer);
			// Only the first label column of the existing symbolizer is shown and edited.
			labelField.setText(textSymbolizer.getLabelContent()
					.getLabelColumns().get(0));
			setInitialTextSymbolizer();
		} else {
			labelField.setText(getResources().getString(R.string.layer_label_none));
		}

		// add "none" option to list of columns in table - used as label
		ArrayList<String> attr = new ArrayList<String>();
		attr.add(getResources().getString(R.string.layer_label_none));
		attr.addAll(attributes);

		ArrayAdapter<String> mLabelAdapter = new ArrayAdapter<String>(ctx,
				R.layout.dropdown_item, new ArrayList<String>(attr));
		labelField.setAdapter(mLabelAdapter);

		// fill adapter
		ArrayList<String> labelCountourOptions = new ArrayList<String>();
		// The contour dropdown offers exactly two texts. afterTextChanged and onProgressChanged
		// compare against the "with contour" one.
		labelCountourOptions.add(getResources().getString(R.string.layer_label_without_contour));
		labelCountourOptions.add(getResources().getString(R.string.layer_label_with_contour));

		ArrayAdapter<String> mLabelContour = new ArrayAdapter<String>(ctx,
				R.layout.dropdown_item, new ArrayList<String>(
						labelCountourOptions));
		labelContour.setAdapter(mLabelContour);
		labelContour.addTextChangedListener(this);
	}

	// sets up scales settings
	private void setScale(Context ctx) {
		// Both scale fields offer the same preset list through separate adapters. A min scale of 0
		// or a max of Float.MAX_VALUE counts as unset and leaves the field empty. Other values are
		// printed with no decimals in English format, so 25000.0 shows as "25000".
		// prepareStyledRule parses them back and maps empty to those same bounds.
		visibilityAbove = (ClearableInstantAutoComplete) findViewById(R.id.layer_style_visibility_above);
		mVisibilityStyleAdapterAbove = new ArrayAdapter<String>(ctx,
				R.layout.dropdown_item, new ArrayList<String>());
		mVisibilityStyleAdapterAbove.addAll(ctx.getResources().getStringArray(
				R.array.scaleArray));
		visibilityAbove.setAdapter(mVisibilityStyleAdapterAbove);
		
		if (mRules.get(0).getMinScale() != 0f) {
			visibilityAbove.setText(String.format(Locale.ENGLISH, "%.0f",
					mRules.get(0).getMinScale()));
		}

		visibilityUnder = (ClearableInstantAutoComplete) findViewById(R.id.layer_style_visibility_under);
		mVisibilityStyleAdapterUnder = new ArrayAdapter<String>(ctx,
				R.layout.dropdown_item, new ArrayList<String>());
		mVisibilityStyleAdapterUnder.addAll(ctx.getResources().getStringArray(
				R.array.scaleArray));
		visibilityUnder.setAdapter(mVisibilityStyleAdapterUnder);
		if (mRules.get(0).getMaxScale() != Float.MAX_VALUE) {
			visibilityUnder.setText(String.format(Locale.ENGLISH, "%.0f",
					mRules.get(0).getMaxScale()));
		}
	}

	/**
	 * Fill controls with settings taken from current text symbolizer
	 */
	private void setInitialTextSymbolizer() {
		// A non-zero halo radius means the contour is on, and its colour and radius rows are
		// shown. Otherwise the radius is written as 0 and those rows are hidden.
		if (textSymbolizer.getLabelHaloRadius() != 0) {
			mLabelHaloColor.setVisibility(View.VISIBLE);
			mLabelHaloRadius.setVisibility(View.VISIBLE);
			labelContour.setText(getResources().getString(R.string.layer_label_with_contour));
		} else {
			mLabelHaloColor.setVisibility(View.GONE);
			mLabelHaloRadius.setVisibility(View.GONE);
			textSymbolizer.setLabelHaloRadius(0f);
			labelContour.setText(getResources().getString(R.string.layer_label_without_contour));
		}

		currentHaloSize = (int) textSymbolizer.getLabelHaloRadius();

		// Only the exact strings "italic" and "bold" count as set. onClick writes these strings,
		// or an empty one, back.
		if (textSymbolizer.getLabelFontStyle().equals("italic")) {
			textButtonItalic.setBackgroundColor(getResources().getColor(
					R.color.flat_button_selected_background));
			italic = true;
		} else {
			textButtonItalic.setBackgroundColor(getResources().getColor(
					R.color.flat_button_default_background));
			italic = false;
		}

		if (textSymbolizer.getLabelFontWeight().equals("bold")) {
			textButtonBold.setBackgroundColor(getResources().getColor(
					R.color.flat_button_selected_background));
			bold = true;
		} else {
			textButtonBold.setBackgroundColor(getResources().getColor(
					R.color.flat_button_default_background));
			bold = false;
		}

		// The colour rows and size bars get their listeners only here, so they respond only once a
		// text symbolizer exists. afterTextChanged calls this method again when it creates one.
		mLabelColor.setOnClickListener(this);
		mLabelColorView.setBackgroundColor(textSymbolizer.getLabelColor());

		mLabelHaloColor.setOnClickListener(this);
		mLabelContourColorView.setBackgroundColor(textSymbolizer.getLabelHaloColor());

		// The font size is shown divided by 3, and the bar is offset by 24. For example, size 36
		// shows "12" and sets progress 12.
		fontSizeValue
				.setText(
						Math.round(textSymbolizer.getLabelFontSize() / 3)
								+ getResources().getString(
										R.string.layer_label_size_px));
		mFontSize
				.setProgress(Math.round(textSymbolizer.getLabelFontSize()
						- MIN_FONT_SIZE));
		mFontSize.setOnSeekBarChangeListener(this);

		// A zero radius shows MIN_HALO_SIZE / 3, which is 1. Otherwise the text shows radius / 3
		// in integer division, and the bar is set to (radius - 3) / 3, so radius 9 gives "3" and
		// progress 2. This matches the reverse mapping in onProgressChanged.
		haloSizeValue.setText((currentHaloSize == 0 ? String.valueOf(MIN_HALO_SIZE / 3) : currentHaloSize / 3)
				+ getResources().getString(R.string.layer_label_size_px));
		mHaloSize.setProgress((Math.round(textSymbolizer.getLabelHaloRadius())
				- MIN_HALO_SIZE) / 3);
		mHaloSize.setOnSeekBarChangeListener(this);
	}

	/**
	 * A pattern fill hides the opacity bar, since makeFillPattern makes it opaque. A solid fill
	 * shows the opacity bar instead of the symbol chooser. NONE hides all fill controls. The
	 * preview is told the style as well.
	 */
	void updateFillViewsVisibility() {
		if (FillStyle.NONE.equals(mSelectedFillStyle)) {
			fillColor.setVisibility(View.GONE);
			fillStyleChooser.setVisibility(View.GONE);
			fillAlpha.setVisibility(View.GONE);
		} else {
			// There is always fill color
			fillColor.setVisibility(View.VISIBLE);
			if (FillStyle.PATTERN.equals(mSelectedFillStyle)) {
				fillStyleChooser.setVisibility(View.VISIBLE);
				fillAlpha.setVisibility(View.GONE);
			} else {
				fillStyleChooser.setVisibility(View.GONE);
				fillAlpha.setVisibility(View.VISIBLE);
			}
		}
		polygonPreview.setFillStyle(mSelectedFillStyle);
	}

	/**
	 * Width and main colour are shown for every line style except NONE. The second colour, which
	 * edits the underline, appears only for dashed-with-colour.
	 */
	void updateStrokeViewsVisibility() {
		if (LineStyle.NONE.equals(mSelectedLineStyle)) {
			strokeColor.setVisibility(View.GONE);
			secondStrokeColor.setVisibility(View.GONE);
			lineWidth.setVisibility(View.GONE);
		} else {
			// If line style is not none then there is always stroke color option
			lineWidth.setVisibility(View.VISIBLE);
			strokeColor.setVisibility(View.VISIBLE);
			if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)) {
				secondStrokeColor.setVisibility(View.VISIBLE);
			} else {
				secondStrokeColor.setVisibility(View.GONE);
			}
		}
		polygonPreview.setStrokeStyle(mSelectedLineStyle);
	}

	/**
	 * Linear search by equality. A symbol not in the array falls back to index 0, the first
	 * option.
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
	 * Pushes the symbolizer values into the swatches, bars and texts. The bar listeners are
	 * already attached, so a changed progress calls onProgressChanged, which writes the same value
	 * back into the symbolizers.
	 */
	private void updatePreview() {

		fillColorView.setBackgroundColor(polygonSymbolizer
				.getMainColorWithoutAlpha());
		strokeColorView.setBackgroundColor(polygonSymbolizer
				.getPolygonStrokePaint().getColor());
		secondStrokeColorView.setBackgroundColor(underlineSymbolizer
				.getPolygonStrokePaint().getColor());
		fillInvAlphaView.setProgress(255 - polygonSymbolizer.getPolygonFillPaint().getAlpha());
		// Shows transparency as a percent. For example, alpha 128 gives 127 / 2.55 = 49.8, shown
		// as "50".
		fillOpacityInProcent.setText(Math.round((255-polygonSymbolizer.getPolygonFillPaint().getAlpha())/2.55)
				+ getResources().getString(
						R.string.layer_label_size_percent));
		// The float width is truncated, then offset by the minimum. For example, a width of 3.0
		// gives progress 2.
		mLineWidth.setProgress(((int) polygonSymbolizer.getPolygonStrokePaint().getStrokeWidth()) - MIN_STROKE_WIDTH);
		lineWidthInPx
				.setText(String.valueOf((int) polygonSymbolizer.getPolygonStrokePaint().getStrokeWidth())
						+ getResources().getString(R.string.layer_label_size_px));
		if (FillStyle.PATTERN.equals(mSelectedFillStyle)) {
			String fillPatternType = polygonSymbolizer.getFillPatternType();
			if (fillPatternType != null) {
				// Enum.valueOf needs the stored pattern text to match a constant name exactly, or
				// it throws IllegalArgumentException.
				ShapeSymbols pattern = ShapeSymbols.valueOf(fillPatternType);
				fillPatternMark.setCurrentOptionIndex(getSymbolIndex(pattern));
			}
		}
		updateFillViewsVisibility();
		updateStrokeViewsVisibility();

		updateTextFields();
	}

	/**
	 * Maps the selected enums to their localized labels. The listeners are attached afterwards, so
	 * this does not start a change cycle.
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
		default:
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
		default:
			break;
		}
	}

	/**
	 * @return symbols for a filling pattern
	 */
	private List<PolygonFillMarkPreview> getSymbolOptions() {
		// Built once on first use, with one preview per symbol in array order, and the same list
		// is returned afterwards.
		if (symbolOptions == null) {
			symbolOptions = new ArrayList<PolygonFillMarkPreview>(
					AVAILABLE_SYMBOLS.length);
			for (ShapeSymbols symbol : AVAILABLE_SYMBOLS) {
				PolygonFillMarkPreview option = new PolygonFillMarkPreview(
						getContext(), symbol);
				symbolOptions.add(option);
			}
		}
		return symbolOptions;
	}

	/**
	 * The fill is rebuilt only in pattern mode and only when the chosen symbol differs from the
	 * stored one. The preview animates to the new symbol in every mode.
	 */
	@Override
	public void onOptionChanged(int newOptionIndex) {
		ShapeSymbols newFillPattern = AVAILABLE_SYMBOLS[newOptionIndex];
		// makeFillPattern reads the mark from the chooser's current index.
		if (FillStyle.PATTERN.equals(mSelectedFillStyle) && !newFillPattern.toString().equals(polygonSymbolizer.getFillPatternType())) {
			makeFillPattern(polygonSymbolizer);
		}
		polygonPreview.animatedSetFillPattern(newFillPattern);
	}

	/**
	 * List mode keeps each rule's polygon symbolizers. It puts the same text symbolizer instance
	 * into every rule, or clears all labels, and gives every rule the same scale range, returning
	 * the held list itself. Simple mode rebuilds the first rule from the edited symbolizers and
	 * returns it alone in a new list. Scale text must parse as a float, or Float.valueOf throws
	 * NumberFormatException.
	 */
	@Override
	public ArrayList<Rule> prepareStyledRule() {
		ArrayList<Rule> rules = null; // null - undefined state (used as return
										// value for one of conditions)
		// Take all rules for unique values and classification and add labels
		// and visibility settings
		if (mRules != null
				&& (styleType == UNIQUE_VALUES || styleType == CLASSIFICATION)) {
			// Add the label to all rules if user chose one, otherwise only remove labels
			if (textSymbolizer != null && !labelField.getText().toString()
					.equals(getResources().getString(R.string.layer_label_none))) {
				// List mode sets only the horizontal anchor and the displacement. The simple
				// branch below also sets the vertical anchor.
				textSymbolizer.setLabelAnchorPointX("0.5");
				textSymbolizer.setMaxDisplacement(50);

				for (Rule r : mRules) {
					r.clearTextSymbolizers();
					r.addTextSymbolizer(textSymbolizer);
					
					if (!visibilityAbove.getText().toString().isEmpty()) {
						r.setMinScale(Float.valueOf(visibilityAbove.getText()
								.toString()));
					} else {
						r.setMinScale(0f);
					}

					if (!visibilityUnder.getText().toString().isEmpty()) {
						r.setMaxScale(Float.valueOf(visibilityUnder.getText()
								.toString()));
					} else {
						r.setMaxScale(Float.MAX_VALUE);
					}
				}
			} else {
				for (Rule r : mRules) {
					r.clearTextSymbolizers();
					
					if (!visibilityAbove.getText().toString().isEmpty()) {
						r.setMinScale(Float.valueOf(visibilityAbove.getText()
								.toString()));
					} else {
						r.setMinScale(0f);
					}

					if (!visibilityUnder.getText().toString().isEmpty()) {
						r.setMaxScale(Float.valueOf(visibilityUnder.getText()
								.toString()));
					} else {
						r.setMaxScale(Float.MAX_VALUE);
					}
				}
			}
			rules = mRules;
		} else if (styleType == SIMPLE_STYLE) { // Simple style
			mRules.get(0).clearPolygonSymbolizers();
			mRules.get(0).clearTextSymbolizers();

			if (!visibilityAbove.getText().toString().isEmpty()) {
				mRules.get(0).setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
			} else {
				mRules.get(0).setMinScale(0f);
			}
			if (!visibilityUnder.getText().toString().isEmpty()) {
				mRules.get(0).setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
			} else {
				mRules.get(0).setMaxScale(Float.MAX_VALUE);
			}
			// The underline is added before the main symbolizer, so the rule holds them as index 0
			// and 1, the order the constructor reads. For NONE choices the stroke or fill is
			// removed only at this point.
			if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)) {
				mRules.get(0).addPolygonSymbolizer(underlineSymbolizer);
			} else if (LineStyle.NONE.equals(mSelectedLineStyle)) {
				polygonSymbolizer.setStroke(null);
			}
			if (FillStyle.NONE.equals(mSelectedFillStyle)) {
				polygonSymbolizer.setFill(null);
			}

			// Add the label if one is chosen
			if (textSymbolizer != null && !labelField.getText().toString()
					.equals(getResources().getString(R.string.layer_label_none))) {
				textSymbolizer.setLabelAnchorPointX("0.5");
				textSymbolizer.setLabelAnchorPointY("1");
				textSymbolizer.setMaxDisplacement(50);

				mRules.get(0).addTextSymbolizer(textSymbolizer);
			}

			// The text symbolizer is added before the polygon one, and the rule's earlier
			// symbolizers were cleared above, so no duplicates build up between calls.
			mRules.get(0).addPolygonSymbolizer(polygonSymbolizer);

			// Return the single rule, without filter, in a new list
			rules = new ArrayList<Rule>();
			// The filter is dropped, so the returned rule applies to all features. Other rules in
			// mRules are not returned.
			mRules.get(0).setFilter(null);
			rules.add(mRules.get(0));
		}
		return rules;
	}

	@Override
	public boolean hasPreparedStyledRule() {
		return true;
	}

	/**
	 * Replaces the polygon symbolizers of the rule at the given row and refreshes the list. The
	 * adapter is assigned only in list mode. Every entry is cast before any is added, so a
	 * non-polygon entry throws ClassCastException after the row was cleared and before anything
	 * new is added.
	 */
	@Override
	public void updateAdapter(Context context,
			ArrayList<BaseSymbolizer> symbList, int row) {
		// remove all symbolizers for current row
		adapter.getItem(row).clearPolygonSymbolizers();
		// Get list of symbolizers type specific
		ArrayList<PolygonSymbolizer> sym = new ArrayList<PolygonSymbolizer>();
		for (BaseSymbolizer b : symbList) {
			sym.add((PolygonSymbolizer) b);
		}
		// Add new symbolizers
		for (PolygonSymbolizer p : sym) {
			adapter.getItem(row).addPolygonSymbolizer(p);
		}
		// Refresh view
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only afterTextChanged does work; the other two TextWatcher callbacks are required by the
	 * interface.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * One watcher serves four fields. The source is found by comparing each field's Editable hash
	 * with the one passed in, checked in the order label, contour, line style, fill style.
	 */
	@Override
	public void afterTextChanged(Editable s) {

		if (labelField.getText().hashCode() == s.hashCode()) {
			String text = s.toString();
			// Choosing "none" only hides the label settings and preview text. The symbolizer is
			// kept, and prepareStyledRule leaves it out while the field says "none". Empty text
			// changes nothing but the redraw.
			if (text.equals(getResources().getString(R.string.layer_label_none))) {
				labelSettings.setVisibility(View.GONE);
				labelPreview.setLabelTextVisable(false);
			} else if (!text.isEmpty()) {
				// Make text symbolizer if label was chosen and symbolizer is null
				if (textSymbolizer == null) {
					// A missing label symbolizer is created on first use: black, size 36, with the
					// main polygon's name and scales. It is added to the first rule and then
					// loaded into the controls, which also attaches their listeners.
					TextSymbolizer textSymbolizerN = new TextSymbolizer(
							polygonSymbolizer.getSldName(),
							polygonSymbolizer.getMinScale(),
							polygonSymbolizer.getMaxScale());
					textSymbolizerN.setLabelFillColor(Color.BLACK);
					textSymbolizerN.setLabelFontSize(36f);
					textSymbolizer = textSymbolizerN;
					mRules.get(0).addTextSymbolizer(textSymbolizerN);
					labelPreview.setLabelSymbolizer(textSymbolizerN);

					setInitialTextSymbolizer();
				}
				// The label content is replaced with a single column each time, never appended.
				LabelContent labelN = new LabelContent();
				labelN.addLabelColumn(text);
				textSymbolizer.setLabelContent(labelN);

				labelSettings.setVisibility(View.VISIBLE);
				labelPreview.setLabelTextVisable(true);
			}
			labelPreview.invalidate();
		} else if (labelContour.getText().hashCode() == s.hashCode()) {
			String text = s.toString();
			if (!text.isEmpty()) {
				if (text.equals(getResources().getString(R.string.layer_label_with_contour))) {
					mLabelHaloColor.setVisibility(View.VISIBLE);
					mLabelHaloRadius.setVisibility(View.VISIBLE);
					// Turning the contour on with no remembered radius starts at radius 3, which
					// is bar progress 0. Otherwise the last radius comes back. Turning it off sets
					// the radius to 0 but keeps currentHaloSize.
					if (currentHaloSize == 0) {
						textSymbolizer.setLabelHaloRadius(MIN_HALO_SIZE);
						currentHaloSize = 3;
						mHaloSize
								.setProgress((Math.round(textSymbolizer
										.getLabelHaloRadius()) - MIN_HALO_SIZE) / 3);
					} else {
						textSymbolizer.setLabelHaloRadius(currentHaloSize);
					}
				} else {
					mLabelHaloColor.setVisibility(View.GONE);
					mLabelHaloRadius.setVisibility(View.GONE);
					textSymbolizer.setLabelHaloRadius(0f);
				}

				labelPreview.invalidate();
			}
		} else if (mLineStyle.getText().hashCode() == s.hashCode()) {
			String text = s.toString();
			if (text.equals(lineStyleSolidText)) {
				mSelectedLineStyle = LineStyle.SOLID;
				makeLineSolid(polygonSymbolizer);
			} else if (text.equals(lineStyleDashedText)) {
				mSelectedLineStyle = LineStyle.DASHED;
				makeLineDashed(polygonSymbolizer);
			} else if (lineStyleNoneText.equals(text)) {
				// NONE leaves the stroke on the symbolizer; prepareStyledRule removes it when the
				// rule is built.
				mSelectedLineStyle = LineStyle.NONE;
			} else if (lineStyleDashedWithColorText.equals(text)) {
				mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
				makeLineDashed(polygonSymbolizer);
			}
			updateStrokeViewsVisibility();
		} else if (mFillStyle.getText().hashCode() == s.hashCode()) {
			String text = s.toString();
			if (text.equals(mFillStyleNone)) {
				mSelectedFillStyle = FillStyle.NONE;
			} else if (text.equals(mFillStyleSolid)) {
				mSelectedFillStyle = FillStyle.SOLID;
				makeFillSolid(polygonSymbolizer);
			} else if (text.equals(mFillStylePattern)) {
				mSelectedFillStyle = FillStyle.PATTERN;
				makeFillPattern(polygonSymbolizer);
				// Setting the opacity bar to 0 makes onProgressChanged write alpha 255, matching
				// the opaque colour makeFillPattern just applied.
				fillInvAlphaView.setProgress(0);
			}
			updateFillViewsVisibility();
		}
	}

	@Override
	public void onClick(View view) {
		
		// The bold/italic chain and the colour chain are separate if-statements, and each click
		// matches at most one id in each. The toggles set the weight or style to the keyword or to
		// an empty string.
		if (view.getId() == R.id.buttonBolt) {
			if (bold) {
				textButtonBold.setBackgroundColor(getResources().getColor(
						R.color.flat_button_default_background));
				textSymbolizer.setLabelFontWeight("");
				bold = false;
			} else {
				textButtonBold.setBackgroundColor(getResources().getColor(
						R.color.flat_button_selected_background));
				textSymbolizer.setLabelFontWeight("bold");
				bold = true;
			}
			labelPreview.setLabelSymbolizer(textSymbolizer);
		} else if (view.getId() == R.id.buttonItalic) {
			if (italic) {
				textButtonItalic.setBackgroundColor(getResources().getColor(
						R.color.flat_button_default_background));
				textSymbolizer.setLabelFontStyle("");
				italic = false;
			} else {
				textButtonItalic.setBackgroundColor(getResources().getColor(
						R.color.flat_button_selected_background));
				textSymbolizer.setLabelFontStyle("italic");
				italic = true;
			}
			labelPreview.setLabelSymbolizer(textSymbolizer);
		}
		// Each colour row opens a picker without an alpha slider, seeded with the current colour.
		// OK updates the swatch, the symbolizer and the preview; cancel changes nothing.
		if (view.getId() == R.id.layer_label_color) { // Ambilwarna dialog
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(),
					textSymbolizer.getLabelColor(), false,
					new AmbilWarnaDialog.OnAmbilWarnaListener() {
						@Override
						public void onOk(AmbilWarnaDialog dialog, int color) {
							mLabelColorView.setBackgroundColor(color);
							// The picker starts from getLabelColor, and the chosen colour is
							// stored through setLabelFillColor.
							textSymbolizer.setLabelFillColor(color);
							labelPreview.setLabelSymbolizer(textSymbolizer);
						}

						@Override
						public void onCancel(AmbilWarnaDialog dialog) {
						}
					});
			dialog.show();
		} else if (view.getId() == R.id.layer_label_contour_color) { // Ambilwarna
																		// dialog
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(),
					textSymbolizer.getLabelHaloColor(), false,
					new AmbilWarnaDialog.OnAmbilWarnaListener() {
						@Override
						public void onOk(AmbilWarnaDialog dialog, int color) {
							mLabelContourColorView.setBackgroundColor(color);
							textSymbolizer.setLabelHaloFill(color);
							labelPreview.invalidate();
						}

						@Override
						public void onCancel(AmbilWarnaDialog dialog) {
						}
					});
			dialog.show();
		} else if (view.getId() == R.id.style_fill_color) {
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(),
					polygonSymbolizer.getMainColorWithoutAlpha(), false,
					new AmbilWarnaDialog.OnAmbilWarnaListener() {
						@Override
						public void onOk(AmbilWarnaDialog dialog, int color) {
							fillColorView.setBackgroundColor(color);

							// Only the colour changes; the opacity set by the alpha bar is kept.
							polygonSymbolizer.setMainColorPreservingAlpha(color);
							polygonPreview.invalidate();
						}

						@Override
						public void onCancel(AmbilWarnaDialog dialog) {
						}
					});
			dialog.show();
		} else if (view.getId() == R.id.style_line_color) {
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(),
					polygonSymbolizer.getPolygonStrokePaint().getColor(),
					false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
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
		} else if (view.getId() == R.id.style_line_second_color) {
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(),
					underlineSymbolizer.getPolygonStrokePaint().getColor(),
					false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
						@Override
						public void onOk(AmbilWarnaDialog dialog, int color) {
							secondStrokeColorView.setBackgroundColor(color);
							// The second line colour belongs to the underline, which is visible
							// only in dashed-with-colour mode.
							underlineSymbolizer.setStrokeColor(color);
							polygonPreview.invalidate();
						}

						@Override
						public void onCancel(AmbilWarnaDialog dialog) {
						}
					});
			dialog.show();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
		// The new width goes to both the Paint and the stored width of the main and underline
		// symbolizers, so the two lines stay the same width. For example, progress 4 gives 5 px.
		if (seek.getId() == R.id.style_line_width_bar) {
			int newValue = progress+MIN_STROKE_WIDTH;
			lineWidthInPx.setText(String.valueOf(newValue)
					+ getResources().getString(R.string.layer_label_size_px));
			polygonSymbolizer.getPolygonStrokePaint().setStrokeWidth(newValue);
			underlineSymbolizer.getPolygonStrokePaint().setStrokeWidth(newValue);
			polygonSymbolizer.setStrokeWidth(newValue);
			underlineSymbolizer.setStrokeWidth(newValue);
			polygonPreview.invalidate();

		} else if (seek.getId() == R.id.style_fill_opacity_view) {
			fillOpacityInProcent.setText(String.valueOf(Math.round(progress/2.55))
						+ getResources().getString(
								R.string.layer_label_size_percent));
			// For example, progress 51 gives alpha 204 and shows "20" percent.
			polygonSymbolizer.setFillColorAlpha(255 - progress);
			polygonPreview.invalidate();
		} else if (seek.getId() == R.id.layer_label_size_bar) {
			// For example, progress 12 gives size 36, shown as "12".
			int newValue = progress + MIN_FONT_SIZE;
			textSymbolizer.setLabelFontSize(newValue);
			fontSizeValue.setText(String.valueOf(newValue / 3)
							+ getResources().getString(
									R.string.layer_label_size_px));
			labelPreview.setLabelSymbolizer(textSymbolizer);

		} else if (seek.getId() == R.id.layer_label_halo_size &&
				labelContour.getText().toString().equals(getResources().getString(R.string.layer_label_with_contour))) {
			// Halo changes apply only while the contour dropdown says "with contour". For example,
			// progress 2 gives radius 9, shown as "3", and the value is remembered for when the
			// contour is turned back on.
			int newValue = progress * 3 + MIN_HALO_SIZE;
			textSymbolizer.setLabelHaloRadius(newValue);
			currentHaloSize = newValue;
			haloSizeValue.setText(String.valueOf(newValue / 3)
						+ getResources().getString(
								R.string.layer_label_size_px));
			labelPreview.invalidate();
		}
	}

	/**
	 * The tracking callbacks are empty; every update happens in onProgressChanged as the value
	 * moves.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}

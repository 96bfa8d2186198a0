/*
 * Builds a three-tab editor (line style, label, visible scale range) for the style rules of a line
 * layer, and writes the edits back into those rules. The constructor inflates the tabs, sets up
 * the label and scale controls, and takes the first rule's one or two line symbolizers. It then
 * shows either a per-rule list, when that rule has a filter expression, or the simple line
 * controls. Controls change the shared lineSymbolizer, underlaySymbolizer and textSymbolizer in
 * place and refresh the previews. prepareStyledRule later copies scale and label settings into the
 * rules according to styleType. A single TextWatcher serves three text fields.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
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
import pl.com.norveno.android.libs.mlas.style.adapters.RulesLinesListAdapter;
import pl.com.norveno.android.libs.mlas.style.views.LineStyle;
import pl.com.norveno.android.libs.mlas.style.views.StyleLabelPreview;
import pl.com.norveno.android.libs.mlas.style.views.StyleLinePreview;
import pl.com.norveno.android.sld.BaseSymbolizer;
import pl.com.norveno.android.sld.LabelContent;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.sld.TextSymbolizer;
import pl.com.norveno.android.sld.filter.FilterExpression;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Acts as its own click listener for the bold, italic and colour rows, and as the text watcher for
 * the label field, contour field and line style field; afterTextChanged tells the sources apart
 * itself.
 */
public class LayerStyleLineLayout extends StylerView implements View.OnClickListener, TextWatcher {
    /**
     * Starting value only; updatePreview replaces it with the style read from the existing stroke.
     */
    private static final LineStyle DEFAULT_LINE_STYLE = LineStyle.SOLID;
    private static final int DEFAULT_UNDERLAY_COLOR = Color.BLACK;
    /**
     * A dash of 1 followed by a gap of 0, so the DashPathEffect built from it leaves no gaps and
     * the line draws unbroken.
     */
    private static final float[] STYLER_SOLID_LINE = {1.0f, 0.0f};
    /**
     * Dash of 30 followed by a gap of 30, in the paint's units.
     */
    private static final float[] STYLER_DASHED_LINE = {30, 30};
    /**
     * Font size seek bar offset: progress p means font size 24 + p. The shown size is fontSize /
     * 3, so progress 12 gives size 36, shown as "12".
     */
    private static final int MIN_FONT_SIZE = 24;
    /**
     * Zero offset, so line width seek bar progress equals the stroke width directly.
     */
    private static final int MIN_LINE_WIDTH = 0;
    /**
     * Halo radius for seek bar progress 0; progress p maps to radius 3 + 3p.
     */
    private static final int MIN_HALO_SIZE = 3;
    /**
     * Last halo radius chosen, kept so that turning the contour off and on again restores it.
     * Being static, it is shared by every instance of this view.
     */
    private static int currentHaloSize = 0;
    /**
     * True when the first rule arrived with two line symbolizers; updatePreview uses it to choose
     * DASHED_WITH_COLOR over DASHED for a dashed stroke.
     */
    boolean secondColorDefined;
    RulesLinesListAdapter adapter;
    LinearLayout view;
    private StyleLinePreview linePreview;
    private RelativeLayout mSecondLineColor;
    private View mLineColorView;
    private View mSecondLineColorView;
    private RelativeLayout mLineColor;
    private InstantAutoComplete lineStyleTextView;
    private ArrayAdapter<String> mLineStyleAdapter;
    private String styleSolidText;
    private String styleDashedText;
    private String styleDashedWithColorText;
    /**
     * Drives setLineStyle, and decides in prepareStyledRule whether the underlay is saved into the
     * rule.
     */
    private LineStyle mSelectedLineStyle = DEFAULT_LINE_STYLE;
    /**
     * Top line; in the two-symbolizer case it is the second entry of the rule's list.
     */
    private LineSymbolizer lineSymbolizer;
    /**
     * Line drawn beneath the top one. It is saved back only for DASHED_WITH_COLOR, where it is
     * added before the top line.
     */
    private LineSymbolizer underlaySymbolizer;
    private SeekBar mLineWidth;
    private TextView lineWidthInPx;
    private ArrayAdapter<String> mVisibilityStyleAdapterAbove;
    private ArrayAdapter<String> mVisibilityStyleAdapterUnder;
    private ClearableInstantAutoComplete visibilityAbove;
    private ClearableInstantAutoComplete visibilityUnder;
    /**
     * Values for styleType, which stays -1 until one of the prepareView overloads runs.
     */
    private static final int SIMPLE_STYLE = 0;
    private static final int UNIQUE_VALUES = 1;
    private static final int CLASSIFICATION = 2;

    private StyleLabelPreview labelPreview;
    private InstantAutoComplete labelField;
    private InstantAutoComplete labelContour;
    private LinearLayout labelSettings;
    private RelativeLayout mLabelColor;
    private View mLabelColorView;
    private View mLabelContourColorView;
    private RelativeLayout mLabelHaloColor;
    private RelativeLayout mLabelHaloRadius;
    private SeekBar mFontSize;
    private SeekBar mHaloSize;
    Button textButtonBold;
    Button textButtonItalic;
    private TextView fontSizeValue;
    private TextView haloSizeValue;
    Boolean bold=false;
    Boolean italic=false;
    int styleType=-1;
    String tabelName;

    /**
     * Rules being edited. The first rule supplies the line symbolizers, the text symbolizer and
     * the scale range shown.
     */
    private ArrayList<Rule> mRules;
    /**
     * Null when the first rule has no text symbolizer; afterTextChanged creates one once a label
     * column is chosen.
     */
    private TextSymbolizer textSymbolizer;

    TabHost mTabHost;
    TextView column_name;

    ArrayList<String> attributes;

    /**
     * A null rules list is rejected, but an empty one fails earlier at get(0) with
     * IndexOutOfBoundsException. attrs must not be null, since the label setup passes it to
     * addAll.
     */
    public LayerStyleLineLayout(Context ctx, ArrayList<Rule> rules, ArrayList<String> attrs, String tabelName) {
        super(ctx);
        this.tabelName=tabelName;
        if (rules == null) {
            throw new IllegalArgumentException("Null rule passed as argument");
        }
        // Only the first text symbolizer of the first rule is edited.
        if (rules.get(0).getTextSymbolizers().size() > 0) {
            textSymbolizer = rules.get(0).getTextSymbolizers().get(0);
        } else {
            textSymbolizer = null;
        }
        // Assigned before the label controls are set up, because intTextSymbolizerControls reads
        // it for the label field's options.
        this.attributes=attrs;
        // The layout must be inflated into this view before any findViewById below can find the
        // tab contents.
        inflate(ctx, R.layout.layer_line, this);
        // Must be set before setScale, which reads the scale range from mRules.get(0).
        mRules = rules;


        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // A TabHost found by id needs setup() before addTab can be called on it.
        mTabHost.setup();


        mTabHost.addTab(mTabHost.newTabSpec(ctx.getString(R.string.styler_label_style))
                .setIndicator(ctx.getString(R.string.styler_label_style))
                .setContent(R.id.layer_style_line));
        mTabHost.addTab(mTabHost.newTabSpec(ctx.getString(R.string.styler_label_label))
                .setIndicator(ctx.getString(R.string.styler_label_label))
                .setContent(R.id.layer_style_label));

        mTabHost.addTab(mTabHost.newTabSpec(ctx.getString(R.string.styler_label_scale))
                .setIndicator(ctx.getString(R.string.styler_label_scale))
                .setContent(R.id.layer_style_scale));


        LayoutInflater layoutInflator = LayoutInflater.from(ctx);




        // Container of the style tab. Either the rule list or the simple line controls are added
        // into it below.
        view=(LinearLayout) findViewById(R.id.layer_style_line);
        // Label controls are wired before the line symbolizers are read.
        intTextSymbolizerControls(ctx);
        setScale(ctx);

        List<LineSymbolizer> lineSymbolizers = mRules.get(0).getLineSymbolizers();
        // Only one line, or an underlay plus a top line, can be edited.
        if (lineSymbolizers.isEmpty() || lineSymbolizers.size() > 2) {
            throw new IllegalArgumentException("Cannot edit rule with no or more than 2 symbolizers");
        }
        // With one symbolizer, a new underlay with the same name and scale range is made so that
        // DASHED_WITH_COLOR can be chosen later. With two, the first is the underlay and the
        // second is drawn over it.
        if (lineSymbolizers.size() == 1) {
            lineSymbolizer = lineSymbolizers.get(0);
            underlaySymbolizer = new LineSymbolizer(lineSymbolizer.getSldName(),
                    lineSymbolizer.getMinScale(), lineSymbolizer.getMaxScale());
            secondColorDefined = false;
        } else {
            underlaySymbolizer = lineSymbolizers.get(0);

            lineSymbolizer = lineSymbolizers.get(1);
            secondColorDefined = true;
        }

        // Resets the underlay to a solid stroke as wide as the top line, keeping its colour if it
        // had a stroke and otherwise using black.
        makeUnderlayDefault(underlaySymbolizer, lineSymbolizer);

        // A rule with a filter expression opens the per-rule list mode; otherwise the simple
        // single-rule controls are used.
        if (rules.get(0).getRuleFilterExpression()!=null) {
            RelativeLayout linearlayout = (RelativeLayout) layoutInflator.inflate(
                    R.layout.layer_style_list, null);
            view.addView(linearlayout);
            column_name=(TextView) findViewById(R.id.column_name);
            // Shows the property name that the filter tests, as the column the rules are split on.
            column_name.setText(FilterExpression.getFilterProrertyName(rules.get(0).getRuleFilterExpression1()));
            prepareView(ctx,mRules);
        } else {
            LinearLayout linearlayout = (LinearLayout) layoutInflator.inflate(
                    R.layout.layer_style_line, null);
            view.addView(linearlayout);
            prepareView(ctx);
        }
    }

    /**
     * List mode. The filter type chooses UNIQUE_VALUES when getFilterType returns true and
     * CLASSIFICATION otherwise. ctx must be an Activity, because it is cast to set the title.
     */
    private void prepareView(final Context ctx, ArrayList<Rule> rules){

        if (FilterExpression.getFilterType(rules.get(0).getRuleFilterExpression1())){
            styleType=UNIQUE_VALUES;
            ((Activity)ctx).setTitle(getResources().getString(R.string.style_unique_values));
        }else{
            styleType=CLASSIFICATION;
            ((Activity)ctx).setTitle(getResources().getString(R.string.style_classification));
        }

        ListView list = (ListView) findViewById(android.R.id.list);
        // The list sits inside a scrolling parent. On touch down the parent is told not to
        // intercept, so the list itself scrolls; on touch up interception is allowed again.
        list.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle ListView touch events.
                v.onTouchEvent(event);
                // The event has already been handed to the list itself, so it is reported as
                // consumed.
                return true;
            }
        });
        // The adapter is told whether rules are unique values; updateAdapter later edits its items
        // by position.
        adapter= new RulesLinesListAdapter(ctx,rules,styleType==UNIQUE_VALUES);
        list.setAdapter(adapter);
    }

    /**
     * Simple mode: one rule with one line, optionally over a coloured underlay, plus the label and
     * scale tabs.
     */
    private void prepareView(Context ctx) {
        styleType=SIMPLE_STYLE;
        ((Activity)ctx).setTitle(getResources().getString(R.string.style_simple));
        mSecondLineColorView = findViewById(R.id.style_line_second_color_view);
        mLineColorView = findViewById(R.id.style_line_color_view);
        linePreview = (StyleLinePreview) findViewById(R.id.style_line_preview);
        linePreview.setLineSymbolizer(lineSymbolizer);
        linePreview.setUnderlaySymbolizer(underlaySymbolizer);
        mLineColor = (RelativeLayout) findViewById(R.id.style_line_color);
        mLineColor.setOnClickListener(this);

        styleSolidText = ctx.getString(R.string.style_line_solid);
        styleDashedText = ctx.getString(R.string.style_line_dashed);
        styleDashedWithColorText = ctx.getString(R.string.style_line_dashed_with_color);
        lineStyleTextView = (InstantAutoComplete) findViewById(R.id.style_line_style);
        // Offers three choices; afterTextChanged maps the chosen text back to a LineStyle by
        // comparing it with these same strings.
        mLineStyleAdapter = new ArrayAdapter<String>(ctx, R.layout.dropdown_item, new ArrayList<String>());
        mLineStyleAdapter.add(styleSolidText);
        mLineStyleAdapter.add(styleDashedText);
        mLineStyleAdapter.add(styleDashedWithColorText);
        lineStyleTextView.setAdapter(mLineStyleAdapter);
        // Attached before setInitialLineStyleValue sets the text, so that setText runs
        // afterTextChanged and applies the style.
        lineStyleTextView.addTextChangedListener(this);
        mLineWidth = (SeekBar) findViewById(R.id.style_line_width_bar);
        lineWidthInPx= (TextView) findViewById(R.id.style_line_width_in_px);
        mLineWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Writes the width to both the paint and the stored stroke of both symbolizers, so the
            // underlay always matches the top line's width. For example, progress 5 gives width 5,
            // shown as "5" plus the px suffix.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                int newWidth = MIN_LINE_WIDTH + progress;
                lineWidthInPx.setText(
                        String.valueOf(newWidth)+getResources().getString(R.string.layer_label_size_px)
                );

                lineSymbolizer.getLineStrokePaint().setStrokeWidth(newWidth);
                underlaySymbolizer.getLineStrokePaint().setStrokeWidth(newWidth);
                lineSymbolizer.setStrokeWidth(newWidth);
                underlaySymbolizer.setStrokeWidth(newWidth);

                linePreview.invalidate();

            }
        });

        mSecondLineColor = (RelativeLayout) findViewById(R.id.style_line_second_color);
        mSecondLineColor.setOnClickListener(this);


        // Needs the seek bar, swatches and second colour row found above. If setProgress changes
        // the seek bar's value, the listener just added writes that width back to both
        // symbolizers.
        updatePreview(secondColorDefined);
        // Runs after updatePreview so that mSelectedLineStyle already reflects the stored stroke.
        setInitialLineStyleValue();

    }

    /**
     * Wires the label tab. The label field's watcher is attached before its text is set, so the
     * initial text passes through afterTextChanged. The contour watcher is attached only at the
     * end, so setInitialTextSymbolizer's contour text does not trigger it.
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
        mFontSize = (SeekBar) findViewById(R.id.layer_label_size_bar);
        fontSizeValue= (TextView) findViewById(R.id.layer_label_size_bar_in_px);

        mHaloSize = (SeekBar) findViewById(R.id.layer_label_halo_size);
        haloSizeValue= (TextView) findViewById(R.id.layer_label_holo_in_px);

        textButtonBold = (Button) findViewById(R.id.buttonBolt);
        textButtonBold.setOnClickListener(this);
        textButtonItalic = (Button) findViewById(R.id.buttonItalic);
        textButtonItalic.setOnClickListener(this);



        if (textSymbolizer != null) {
            labelPreview.setLabelSymbolizer(textSymbolizer);
            // The first label column is shown as the chosen attribute.
            labelField.setText(textSymbolizer.getLabelContent().getLabelColumns().get(0));
            setInitialTextSymbolizer();
        } else {
            labelField.setText(getResources().getString(R.string.layer_label_none));
        }

        // The "none" entry comes first, followed by the layer's attributes.
        ArrayList<String> attr = new ArrayList<String>();
        attr.add(getResources().getString(R.string.layer_label_none));
        attr.addAll(attributes);
        ArrayAdapter<String> mLabelAdapter = new ArrayAdapter<String>(ctx, R.layout.dropdown_item, new ArrayList<>(attr));
        labelField.setAdapter(mLabelAdapter);

        ArrayList<String> labelCountourOptions = new ArrayList<String>();
        labelCountourOptions.add(getResources().getString(R.string.layer_label_without_contour));
        labelCountourOptions.add(getResources().getString(R.string.layer_label_with_contour));

        ArrayAdapter<String> mLabelContour = new ArrayAdapter<String>(ctx, R.layout.dropdown_item, new ArrayList<>(labelCountourOptions));
        labelContour.setAdapter(mLabelContour);
        labelContour.addTextChangedListener(this);
    }

    /**
     * Fills the scale fields from the first rule. A minimum of 0 and a maximum of Float.MAX_VALUE
     * mean no limit and leave the fields empty. Other values are printed without decimals in
     * Locale.ENGLISH, so 25000.0 shows as "25000" and prepareStyledRule can read it back with
     * Float.valueOf.
     */
    private void setScale(Context ctx) {
        visibilityAbove = (ClearableInstantAutoComplete) findViewById(R.id.layer_style_visibility_above);
        mVisibilityStyleAdapterAbove = new ArrayAdapter<String>(ctx, R.layout.dropdown_item, new ArrayList<String>());
        mVisibilityStyleAdapterAbove.addAll(ctx.getResources().getStringArray(R.array.scaleArray));
        visibilityAbove.setAdapter(mVisibilityStyleAdapterAbove);


        if (mRules.get(0).getMinScale() != 0) {

            visibilityAbove.setText(String.format(Locale.ENGLISH, "%.0f",mRules.get(0).getMinScale()));
        }

        visibilityUnder = (ClearableInstantAutoComplete) findViewById(R.id.layer_style_visibility_under);
        mVisibilityStyleAdapterUnder = new ArrayAdapter<String>(ctx, R.layout.dropdown_item, new ArrayList<String>());
        mVisibilityStyleAdapterUnder.addAll(ctx.getResources().getStringArray(R.array.scaleArray));
        visibilityUnder.setAdapter(mVisibilityStyleAdapterUnder);

        if (mRules.get(0).getMaxScale() != Float.MAX_VALUE) {

            visibilityUnder.setText(String.format(Locale.ENGLISH, "%.0f",mRules.get(0).getMaxScale()));
        }
    }

    /**
     * Keeps the underlay solid in every case; a dashed top line is then drawn over a continuous
     * underlay.
     */
    private void makeUnderlayDefault(LineSymbolizer underlaySymbolizer, LineSymbolizer lineSymbolizer) {
        int underlayColor = DEFAULT_UNDERLAY_COLOR;
        if (underlaySymbolizer.getStroke() != null) {
            underlayColor = underlaySymbolizer.getStroke().getStrokeColor();
        }
        Stroke defaultStroke = new Stroke();
        // Width comes from the top line's paint, not from its stroke object.
        defaultStroke.setStrokeWidth(lineSymbolizer.getLineStrokePaint().getStrokeWidth());
        defaultStroke.setStrokeColor(underlayColor);
        underlaySymbolizer.setStroke(defaultStroke);
        makeLineSolid(underlaySymbolizer);
    }

    /**
     * Copies the text symbolizer's halo, font and colours into the label controls and attaches
     * their listeners. The colour rows get click listeners only here, so they respond only once a
     * text symbolizer exists. Called from the constructor, or from afterTextChanged when a label
     * is first chosen.
     */
    private void setInitialTextSymbolizer() {

        // A non-zero halo radius means the label has a contour. When called from afterTextChanged
        // the contour watcher is already attached, so setText here also runs that branch.
        if (textSymbolizer.getLabelHaloRadius() != 0){
            mLabelHaloColor.setVisibility(View.VISIBLE);
            mLabelHaloRadius.setVisibility(View.VISIBLE);
            labelContour.setText(getResources().getString(R.string.layer_label_with_contour));
        }else {
            mLabelHaloColor.setVisibility(View.GONE);
            mLabelHaloRadius.setVisibility(View.GONE);
            textSymbolizer.setLabelHaloRadius(0);
            labelContour.setText(getResources().getString(R.string.layer_label_without_contour));
        }

        // Remembers the stored radius so the contour branch of afterTextChanged can restore it.
        currentHaloSize = (int) textSymbolizer.getLabelHaloRadius();

        if (textSymbolizer.getLabelFontStyle().equals("italic")) {

            textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
            italic = true;
        }else {

            textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
            italic = false;
        }

        if (textSymbolizer.getLabelFontWeight().equals("bold")) {

            textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
            bold = true;
        }else {
            textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
            bold = false;
        }

        mLabelColor.setOnClickListener(this);
        mLabelColorView.setBackgroundColor(textSymbolizer.getLabelColor());
        mLabelHaloColor.setOnClickListener(this);
        mLabelContourColorView.setBackgroundColor(textSymbolizer.getLabelHaloColor());

        // The shown size is rounded fontSize / 3, and the progress is fontSize - 24. A size of 36
        // shows "12" at progress 12.
        fontSizeValue.setText(Math.round(textSymbolizer.getLabelFontSize() / 3f)
                +getResources().getString(R.string.layer_label_size_px));
        mFontSize.setProgress(Math.round(textSymbolizer.getLabelFontSize() - MIN_FONT_SIZE));

        mFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // For example, progress 12 gives font size 36 and displays 36 / 3 = "12".
                int fontSize = MIN_FONT_SIZE + progress;
                textSymbolizer.setLabelFontSize(fontSize);

                fontSizeValue.setText(
                        String.valueOf(fontSize/3)+getResources().getString(R.string.layer_label_size_px)
                );

                labelPreview.setLabelSymbolizer(textSymbolizer);
            }
        });


        // A radius of 0 shows "1"; otherwise it shows radius / 3 in integer division, so 9 shows
        // "3". The progress is (radius - 3) / 3, which gives 2 for a radius of 9.
        haloSizeValue.setText((currentHaloSize==0?String.valueOf(1):currentHaloSize/3)
                +getResources().getString(R.string.layer_label_size_px));
        mHaloSize.setProgress((Math.round(textSymbolizer.getLabelHaloRadius()) - MIN_HALO_SIZE)/3) ;
        mHaloSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The radius changes only while the contour field reads "with contour"; otherwise
                // moving the bar does nothing.
                if (labelContour.getText().toString().equals(getResources().getString(R.string.layer_label_with_contour))) {

                    // Progress p gives radius 3 + 3p and shows p + 1. Progress 2 gives radius 9,
                    // shown as "3", matching the initial display formula.
                    int haloSize = MIN_HALO_SIZE + progress*3;
                    textSymbolizer.setLabelHaloRadius(haloSize);
                    currentHaloSize=haloSize;
                    haloSizeValue.setText(
                            String.valueOf(progress + 1)+getResources().getString(R.string.layer_label_size_px)
                    );
                    labelPreview.invalidate();
                }
            }
        });

    }

    /**
     * Any style other than SOLID or DASHED shows the dashed-with-colour text. Setting the text
     * runs afterTextChanged, which reads the style back from the text and calls setLineStyle.
     */
    private void setInitialLineStyleValue() {
        if (LineStyle.SOLID.equals(mSelectedLineStyle)) {
            lineStyleTextView.setText(styleSolidText);
        } else if (LineStyle.DASHED.equals(mSelectedLineStyle)) {
            lineStyleTextView.setText(styleDashedText);
        } else {
            lineStyleTextView.setText(styleDashedWithColorText);
        }
    }

    /**
     * DASHED and DASHED_WITH_COLOR both give a dashed top line. They differ only in whether the
     * second colour row is shown and whether prepareStyledRule saves the underlay.
     */
    private void setLineStyle() {
        if (LineStyle.SOLID.equals(mSelectedLineStyle)) {
            makeLineSolid(lineSymbolizer);
        } else {
            makeLineDashed(lineSymbolizer);
        }
        linePreview.animatedSetLineStyle(mSelectedLineStyle);

        if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)) {
            mSecondLineColor.setVisibility(View.VISIBLE);
        } else {
            mSecondLineColor.setVisibility(View.GONE);
        }
    }


    /**
     * Sets both the stored dash array and the paint's path effect, so the saved style and the
     * preview agree.
     */
    private void makeLineSolid(LineSymbolizer lineSymbolizer) {
        lineSymbolizer.setStrokeDashArray(STYLER_SOLID_LINE);
        lineSymbolizer.getLineStrokePaint().setPathEffect(new DashPathEffect(STYLER_SOLID_LINE, 0));
    }

    private void makeLineDashed(LineSymbolizer lineSymbolizer) {
        lineSymbolizer.setStrokeDashArray(STYLER_DASHED_LINE);
        lineSymbolizer.getLineStrokePaint().setPathEffect(new DashPathEffect(STYLER_DASHED_LINE, 0));
    }

    /**
     * Starts the controls from the top line's paint: width, both colour swatches, and the style. A
     * solid stroke gives SOLID; a dashed stroke gives DASHED_WITH_COLOR if the rule had two
     * symbolizers and DASHED otherwise.
     */
    private void updatePreview(boolean hadSecondLineColor) {
        // MIN_LINE_WIDTH is 0, so the progress is the truncated stroke width; 3.7 becomes 3.
        mLineWidth.setProgress(MIN_LINE_WIDTH + (int) lineSymbolizer.getLineStrokePaint().getStrokeWidth());

        lineWidthInPx.setText(
                String.valueOf((int) lineSymbolizer.getLineStrokePaint().getStrokeWidth())
                        +getResources().getString(R.string.layer_label_size_px));

        mLineColorView.setBackgroundColor(lineSymbolizer.getLineStrokePaint().getColor());
        mSecondLineColorView.setBackgroundColor(underlaySymbolizer.getLineStrokePaint().getColor());
        if (lineSymbolizer.getStroke().isSolidLine()) {
            mSelectedLineStyle = LineStyle.SOLID;
        } else if (hadSecondLineColor) {
            mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
        } else {
            mSelectedLineStyle = LineStyle.DASHED;
        }
        setLineStyle();
    }

    /**
     * In list modes, every rule gets the same scale range from the fields. Each rule's text
     * symbolizers are replaced by the single shared one when a label is chosen, or are just
     * cleared. The rules are changed in place and the same list is returned. In simple mode, the
     * first rule is rebuilt and returned alone in a new list.
     */
    @Override
    public ArrayList<Rule> prepareStyledRule() {
        ArrayList<Rule> result=null;
        if (mRules !=null && (styleType==UNIQUE_VALUES || styleType==CLASSIFICATION)){

            // The same text symbolizer instance is added to every rule. Only the X anchor and the
            // displacement are set here, whereas simple mode also sets the Y anchor.
            if (textSymbolizer != null && !labelField.getText().toString().equals(getResources().getString(R.string.layer_label_none))) {

                textSymbolizer.setLabelAnchorPointX("0.5");
                textSymbolizer.setMaxDisplacement(50);
                for(Rule r:mRules){
                    r.clearTextSymbolizers();
                    r.addTextSymbolizer(textSymbolizer);

                    // An empty field means no lower limit (0). Text that is not a number makes
                    // Float.valueOf throw NumberFormatException.
                    if (!visibilityAbove.getText().toString().isEmpty()){
                        r.setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
                    }else {
                        r.setMinScale(0);
                    }

                    // An empty field means no upper limit (Float.MAX_VALUE).
                    if (!visibilityUnder.getText().toString().isEmpty()){
                        r.setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
                    }else {
                        r.setMaxScale(Float.MAX_VALUE);
                    }
                }
            }else{
                for(Rule r:mRules){
                    r.clearTextSymbolizers();

                    if (!visibilityAbove.getText().toString().isEmpty()){
                        r.setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
                    }else {
                        r.setMinScale(0);
                    }

                    if (!visibilityUnder.getText().toString().isEmpty()){
                        r.setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
                    }else {
                        r.setMaxScale(Float.MAX_VALUE);
                    }
                }
            }
            result=mRules;

        }else if (styleType==SIMPLE_STYLE) {


            // Line and text symbolizers are cleared and added again, so the result holds exactly
            // the current settings.
            mRules.get(0).clearLineSymbolizers();
            mRules.get(0).clearTextSymbolizers();
            if (!visibilityAbove.getText().toString().isEmpty()){
                mRules.get(0).setMinScale(Float.valueOf(visibilityAbove.getText().toString()));
            }else {
                mRules.get(0).setMinScale(0);
            }

            if (!visibilityUnder.getText().toString().isEmpty()){
                mRules.get(0).setMaxScale(Float.valueOf(visibilityUnder.getText().toString()));
            }else {
                mRules.get(0).setMaxScale(Float.MAX_VALUE);
            }
            // The underlay is added first, so it comes before the top line in the rule's list, the
            // order the constructor reads back.
            if (LineStyle.DASHED_WITH_COLOR.equals(mSelectedLineStyle)) {
                mRules.get(0).addLineSymbolizer(underlaySymbolizer);
            }
            mRules.get(0).addLineSymbolizer(lineSymbolizer);

            if (textSymbolizer != null && !labelField.getText().toString().equals(getResources().getString(R.string.layer_label_none))) {

                textSymbolizer.setLabelAnchorPointX("0.5");
                textSymbolizer.setLabelAnchorPointY("1");
                textSymbolizer.setMaxDisplacement(50);

                mRules.get(0).addTextSymbolizer(textSymbolizer);

            }

            Log.d("LineStyler", "Returning " + mRules.get(0).getLineSymbolizers().size() + " line symbolizers");
            result = new ArrayList<Rule>();
            // The filter is removed, so the saved simple rule applies to every feature.
            mRules.get(0).setFilter(null);
            result.add(mRules.get(0));
        }
        return result;
    }
    @Override
    public boolean hasPreparedStyledRule() {
        return true;
    }

    /**
     * Replaces the line symbolizers of the rule at pos with the given ones. Each must be a
     * LineSymbolizer, or the cast throws ClassCastException. adapter is assigned only in list
     * mode, so this works only after that setup.
     */
    @Override
    public void updateAdapter(Context ctx, ArrayList<BaseSymbolizer> parcelableArrayList, int pos){
        adapter.getItem(pos).clearLineSymbolizers();
        ArrayList<LineSymbolizer> line = new ArrayList<LineSymbolizer>();
        for (BaseSymbolizer b:parcelableArrayList){
            line.add((LineSymbolizer)b);
        }
        for (LineSymbolizer l:line) {
            adapter.getItem(pos).addLineSymbolizer(l);
        }
        // Tells the list to redraw the changed rule.
        adapter.notifyDataSetChanged();
    }
    @Override
    public void onClick(View v) {
        // Bold and italic each toggle: an empty weight or style string clears the setting, and the
        // flag keeps the button colour in step.
        if (v.getId() == R.id.buttonBolt) {

            if (bold) {

                textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
                textSymbolizer.setLabelFontWeight("");
                bold=false;
            }else {

                textButtonBold.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
                textSymbolizer.setLabelFontWeight("bold");
                bold=true;
            }

            labelPreview.setLabelSymbolizer(textSymbolizer);

        }else if (v.getId() == R.id.buttonItalic) {

            if (italic) {

                textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_default_background));
                textSymbolizer.setLabelFontStyle("");
                italic=false;
            }else {

                textButtonItalic.setBackgroundColor(getResources().getColor(R.color.flat_button_selected_background));
                textSymbolizer.setLabelFontStyle("italic");
                italic=true;
            }

            labelPreview.setLabelSymbolizer(textSymbolizer);



        }


        // A separate chain from the bold/italic one above. Each colour row opens a picker seeded
        // with the current colour, and only onOk changes anything.
        if (v.getId() == R.id.layer_label_color) {
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), textSymbolizer.getLabelColor(),
                    false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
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
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), textSymbolizer.getLabelHaloColor(),
                    false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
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
        } else if (v.getId() == R.id.style_line_color) {
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), lineSymbolizer.getLineStrokePaint().getColor(),
                    false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    mLineColorView.setBackgroundColor(color);
                    // Changes only the top line; the underlay colour has its own row.
                    lineSymbolizer.setStrokeColor(color);
                    linePreview.invalidate();
                }

                @Override
                public void onCancel(AmbilWarnaDialog dialog) {
                }
            });
            dialog.show();
        } else if (v.getId() == R.id.style_line_second_color) {
            AmbilWarnaDialog dialog = new AmbilWarnaDialog(getContext(), underlaySymbolizer.getLineStrokePaint().getColor(),
                    false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                    mSecondLineColorView.setBackgroundColor(color);
                    underlaySymbolizer.setStrokeColor(color);
                    linePreview.invalidate();
                }

                @Override
                public void onCancel(AmbilWarnaDialog dialog) {
                }
            });
            dialog.show();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Works out which field changed by comparing the hash code of each field's text with s,
     * checking the label field first, then the contour field, then the line style field.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (labelField.getText().hashCode() == s.hashCode()) {
            String text = s.toString();
            // "None" hides the label settings and the preview text but leaves the text symbolizer
            // in place; prepareStyledRule then leaves the label out.
            if (text.equals(getResources().getString(R.string.layer_label_none))) {
                labelSettings.setVisibility(View.GONE);
                labelPreview.setLabelTextVisable(false);
            } else if (!text.isEmpty()) {
                // The first time a column is picked without an existing label, a text symbolizer
                // is created. It gets black fill, font size 36 (24 + 12), the line's name and
                // scale range, is added to the first rule, and then loads the controls.
                if (textSymbolizer == null) {
                    TextSymbolizer textSymbolizer = new TextSymbolizer(lineSymbolizer.getSldName(),
                            lineSymbolizer.getMinScale(), lineSymbolizer.getMaxScale());

                    textSymbolizer.setLabelFillColor(Color.BLACK);
                    textSymbolizer.setLabelFontSize(MIN_FONT_SIZE + 12);
                    this.textSymbolizer = textSymbolizer;

                    mRules.get(0).addTextSymbolizer(textSymbolizer);

                    labelPreview.setLabelSymbolizer(textSymbolizer);
                    setInitialTextSymbolizer();
                }
                // The chosen text becomes the single label column.
                LabelContent label = new LabelContent();
                label.addLabelColumn(text);
                textSymbolizer.setLabelContent(label);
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
                    // A first-time contour gets the minimum radius 3 and seek bar progress (3 - 3)
                    // / 3 = 0. A remembered radius is restored instead.
                    if (currentHaloSize == 0) {
                        textSymbolizer.setLabelHaloRadius(MIN_HALO_SIZE);
                        currentHaloSize = MIN_HALO_SIZE;
                        mHaloSize.setProgress((Math.round(textSymbolizer.getLabelHaloRadius()) - MIN_HALO_SIZE) / 3);
                    } else {
                        textSymbolizer.setLabelHaloRadius(currentHaloSize);
                    }

                } else {
                    mLabelHaloColor.setVisibility(View.GONE);
                    mLabelHaloRadius.setVisibility(View.GONE);
                    // The radius is cleared on the symbolizer, but currentHaloSize keeps the last
                    // value for a later switch back.
                    textSymbolizer.setLabelHaloRadius(0);
                }
                labelPreview.invalidate();
            }
        } else if (lineStyleTextView.getText().hashCode() == s.hashCode()) {
            String text = s.toString();
            // Text matching none of the three options leaves the previous style, which
            // setLineStyle then applies again.
            if (text.equals(styleSolidText)) {
                mSelectedLineStyle = LineStyle.SOLID;
            } else if (text.equals(styleDashedText)) {
                mSelectedLineStyle = LineStyle.DASHED;
            } else if (text.equals(styleDashedWithColorText)) {
                mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
            }
            setLineStyle();
        }
    }
}

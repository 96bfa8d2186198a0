/*
 * Runs an Android screen for editing one line rule, made of a main LineSymbolizer and an optional
 * underlay drawn beneath it in a second color. onCreate loads a list of one or two symbolizers
 * from the saved state or the launching intent, and builds an underlay when none came in. It then
 * wires the width bar, the style dropdown and two color swatches to the shared symbolizer fields
 * and the StyleLinePreview. Every edit changes the symbolizers in place and invalidates the
 * preview. Save hands the symbolizers and rule position back as an OK result, putting the underlay
 * first only when secondColorDefined is set.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import pl.com.norveno.android.libs.mlas.style.views.LineStyle;
import pl.com.norveno.android.libs.mlas.style.views.StyleLinePreview;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.Stroke;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Serves as its own click listener for the two color rows and the buttons, and as the TextWatcher
 * of the style dropdown.
 */
public class LayerStyleSingleLineLayout extends Activity implements View.OnClickListener,TextWatcher {

	private static final int DEFAULT_UNDERLAY_COLOR = Color.BLACK;
	/**
	 * Shape of the line
	 */
	private static final float STYLER_SOLID_LINE[] = { 1.0f, 0f };
	/**
	 * Thirty units drawn, then thirty skipped, repeating.
	 */
	private static final float STYLER_DASHED_LINE[] = { 30.0f, 30.0f };
	private static final LineStyle DEFAULT_LINE_STYLE = LineStyle.SOLID;
	/**
	 * Added to the seek bar progress to get the width in pixels; at zero, progress 7 means width
	 * 7.
	 */
	private static final int MIN_LINE_WIDTH = 0;
	/**
	 * Keys under which the symbolizer list and rule position travel in the launching intent and
	 * the saved state; the save result uses the RulesLinesListAdapter keys instead.
	 */
	public static String EDITED_RULE = "edited_rule";
	public static String EDITED_RULE_POSITION = "edited_rule_position";
	
	private LineSymbolizer lineSymbolizer;;
	private LineSymbolizer underlaySymbolizer;

	/**
	 * Stays -1 when the caller passed no position; otherwise it is handed back unchanged with the
	 * result.
	 */
	int rulePosition = -1;
	
	private ArrayAdapter<String> mLineStyleAdapter;
	private String styleSolidText;
	private String styleDashedText;
	private String styleDashedWithColorText;
	private RelativeLayout mSecondLineColor;
	private RelativeLayout mLineColor;
	private InstantAutoComplete lineStyleTextView;
	private View mSecondLineColorView;
	private View mLineColorView;
	private SeekBar mLineWidth;
	private TextView lineWidthInPx;
	private LineStyle mSelectedLineStyle = DEFAULT_LINE_STYLE;
	private StyleLinePreview linePreview;
	/**
	 * True when the underlay belongs to the rule. It is set first from the incoming list size,
	 * then from the chosen style entry, and it decides whether save includes the underlay.
	 */
	boolean secondColorDefined;

	/**
	 * The list as loaded in onCreate; onSaveInstanceState still checks its size.
	 */
	List<LineSymbolizer> lineSymbolizers = null;
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The underlay goes first whenever the rule came with one or the dashed-with-color style
		// is chosen, matching the order onCreate expects.
		ArrayList<LineSymbolizer> savedSymbolizers = new ArrayList<LineSymbolizer>();
		if (secondColorDefined || lineSymbolizers.size() == 2) {
			savedSymbolizers.add(underlaySymbolizer);
		}
		savedSymbolizers.add(lineSymbolizer);
		outState.putParcelableArrayList(EDITED_RULE, savedSymbolizers);
		outState.putInt(EDITED_RULE_POSITION, rulePosition);
		super.onSaveInstanceState(outState);
	}
	
	Bundle extras;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layer_style_line_single);
		findViewById(R.id.bCancel).setOnClickListener(this);
		findViewById(R.id.bSave).setOnClickListener(this);
		linePreview = (StyleLinePreview) findViewById(R.id.style_line_preview);
	
		// After recreation, the list written by onSaveInstanceState is used instead of the intent,
		// so edits in progress are kept.
		if (savedInstanceState != null) {
			lineSymbolizers = savedInstanceState.getParcelableArrayList(EDITED_RULE);
			rulePosition = savedInstanceState.getInt(
					EDITED_RULE_POSITION, -1);
		}
		else
		{
			extras = getIntent().getExtras();
			lineSymbolizers = getIntent().getExtras().getParcelableArrayList(EDITED_RULE);
			rulePosition = getIntent().getIntExtra(EDITED_RULE_POSITION, -1);
		}
		
		// One entry means the main line only; two mean the underlay at index 0 and the main line
		// at index 1.
		if (lineSymbolizers.isEmpty() || lineSymbolizers.size() > 2) {
			throw new IllegalArgumentException(
					"Cannot edit rule with no or more than 2 symbolizers");
		} else if (lineSymbolizers.size() == 1) {
			lineSymbolizer = lineSymbolizers.get(0);
			// A fresh underlay sharing the main line's name and scale range, so that switching to
			// dashed-with-color has a line to color.
			underlaySymbolizer = new LineSymbolizer(lineSymbolizer.getSldName(), lineSymbolizer.getMinScale(), lineSymbolizer.getMaxScale());
			secondColorDefined = false;
		} else {
			underlaySymbolizer = lineSymbolizers.get(0);
			lineSymbolizer = lineSymbolizers.get(1);
			secondColorDefined = true;
		}

		// fill second line with stable effect
		makeUnderlayDefault(underlaySymbolizer, lineSymbolizer);
		mSecondLineColorView = findViewById(R.id.style_line_second_color_view);
		mLineColorView = findViewById(R.id.style_line_color_view);
		linePreview = (StyleLinePreview) findViewById(R.id.style_line_preview);
		linePreview.setLineSymbolizer(lineSymbolizer);
		linePreview.setUnderlaySymbolizer(underlaySymbolizer);

		linePreview.setDrawingCacheEnabled(true);

		mLineColor = (RelativeLayout) findViewById(R.id.style_line_color);
		mLineColor.setOnClickListener(this);
		styleSolidText = getString(R.string.style_line_solid);
		styleDashedText = getString(R.string.style_line_dashed);
		styleDashedWithColorText = getString(R.string.style_line_dashed_with_color);
		lineStyleTextView = (InstantAutoComplete) findViewById(R.id.style_line_style);
		// The three entries are the labels afterTextChanged compares against; they come from
		// string resources.
		mLineStyleAdapter = new ArrayAdapter<String>(this, R.layout.dropdown_item, new ArrayList<String>());
		mLineStyleAdapter.add(styleSolidText);
		mLineStyleAdapter.add(styleDashedText);
		mLineStyleAdapter.add(styleDashedWithColorText);
		lineStyleTextView.setAdapter(mLineStyleAdapter);

		lineStyleTextView.addTextChangedListener(this);

		mLineWidth = (SeekBar) findViewById(R.id.style_line_width_bar);
		lineWidthInPx = (TextView) findViewById(R.id.style_line_width_in_px);

		mLineWidth
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// With MIN_LINE_WIDTH at 0, progress 4 gives width 4 and the label "4"
						// plus the px suffix. Both the paint and the stored width are set on both
						// lines, so the preview and the saved rule agree and the underlay keeps
						// the main line's width.
						int newWidth = progress + MIN_LINE_WIDTH;
						lineWidthInPx.setText(String.valueOf(newWidth)
								+ getResources().getString(
										R.string.layer_label_size_px));
						lineSymbolizer.getLineStrokePaint().setStrokeWidth(newWidth);
						underlaySymbolizer.getLineStrokePaint().setStrokeWidth(newWidth);
						lineSymbolizer.setStrokeWidth(newWidth);
						underlaySymbolizer.setStrokeWidth(newWidth);
						linePreview.invalidate();
					}
				});

		mSecondLineColor = (RelativeLayout) findViewById(R.id.style_line_second_color);
		mSecondLineColor.setOnClickListener(this);

		// Runs only after every view is found, since it fills the swatches and the bar and hides
		// or shows the second color row; setInitialLineStyleValue then relies on the style it
		// picked.
		updatePreview(secondColorDefined);
		setInitialLineStyleValue();
	}
	
	/**
	 * Copies the symbolizers into the controls and infers the style: a non-solid stroke reads as
	 * dashed-with-color when an underlay was given, otherwise as plain dashed. setProgress goes
	 * through the width listener when the value changes, which rewrites both widths.
	 */
	private void updatePreview(boolean hadSecondLineColor)
	{
		// The cast truncates a fractional width, so 2.5 shows and seeks as 2.
		mLineWidth.setProgress((int) lineSymbolizer.getLineStrokePaint()
				.getStrokeWidth() + MIN_LINE_WIDTH);
		lineWidthInPx.setText(String.valueOf((int) lineSymbolizer
				.getLineStrokePaint().getStrokeWidth())
				+ getResources().getString(R.string.layer_label_size_px));
		mLineColorView.setBackgroundColor(lineSymbolizer.getLineStrokePaint().getColor());
		mSecondLineColorView.setBackgroundColor(underlaySymbolizer.getLineStrokePaint().getColor());
		
		// test if line is solid
		if (lineSymbolizer.getStroke().isSolidLine()) {
			mSelectedLineStyle = LineStyle.SOLID;
		} else {
			if (hadSecondLineColor) {
				mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
			} else {
				mSelectedLineStyle = LineStyle.DASHED;
			}
		}

		setLineStyle(); // animate style change when edit rule
	}

	/**
	 * Writes the dash pattern for mSelectedLineStyle onto the main line only, animates the preview
	 * and shows the second color row just for dashed-with-color; the underlay stays solid.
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
	 * One unit on and zero off leaves no gaps. The array is stored on the symbolizer and repeated
	 * as a path effect on its paint, so the saved data and the drawn preview match.
	 */
	private void makeLineSolid(LineSymbolizer lineSymbolizer) {
		lineSymbolizer.setStrokeDashArray(STYLER_SOLID_LINE);
		lineSymbolizer.getLineStrokePaint().setPathEffect(
				new DashPathEffect(STYLER_SOLID_LINE, 0));
	}

	private void makeLineDashed(LineSymbolizer lineSymbolizer) {
		lineSymbolizer.setStrokeDashArray(STYLER_DASHED_LINE);
		lineSymbolizer.getLineStrokePaint().setPathEffect(
				new DashPathEffect(STYLER_DASHED_LINE, 0));
	}

	/**
	 * setText notifies the TextWatcher added in onCreate, so afterTextChanged runs and resets
	 * secondColorDefined from the entry. A two-symbolizer rule whose main line is solid therefore
	 * ends with the flag false.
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
	 * Replaces the underlay's stroke with a new one that keeps its color, or black when it has no
	 * stroke, and takes its width from the main line's paint, then forces it solid. For an
	 * underlay built from a one-symbolizer rule this gives a black solid line as wide as the main
	 * line.
	 */
	private void makeUnderlayDefault(LineSymbolizer underlaySymbolizer,
			LineSymbolizer lineSymbolizer) {
		int color;
		
		if (underlaySymbolizer.getStroke() != null){
			color = underlaySymbolizer.getStroke().getStrokeColor();
		}
		else{
			color = DEFAULT_UNDERLAY_COLOR;
		}
		Stroke defaultStroke = new Stroke();
		defaultStroke.setStrokeWidth(lineSymbolizer.getLineStrokePaint().getStrokeWidth());
		defaultStroke.setStrokeColor(color);
		underlaySymbolizer.setStroke(defaultStroke);
		
		makeLineSolid(underlaySymbolizer);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.style_line_color) {
			// Opens the picker at the paint's current color; only OK applies the choice to the
			// swatch and the symbolizer, and cancel changes nothing.
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, lineSymbolizer
					.getLineStrokePaint().getColor(), false,
					new AmbilWarnaDialog.OnAmbilWarnaListener() {

						@Override
						public void onOk(AmbilWarnaDialog dialog, int color) {
							mLineColorView.setBackgroundColor(color);
							lineSymbolizer.setStrokeColor(color);
							linePreview.invalidate(); 
						}

						@Override
						public void onCancel(AmbilWarnaDialog dialog) {
						}
					});
			dialog.show();
		} else if (v.getId() == R.id.style_line_second_color) {
			// Same flow as the main color, but aimed at the underlay and its swatch.
			AmbilWarnaDialog dialog = new AmbilWarnaDialog(this,
					underlaySymbolizer.getLineStrokePaint().getColor(), false,
					new AmbilWarnaDialog.OnAmbilWarnaListener() {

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
		} else if (v.getId() == R.id.bCancel) {
			// Finishing without setResult leaves the caller with a canceled result.
			finish();
		} else if (v.getId() == R.id.bSave) {
			final Intent resultIntent = new Intent(this,
					LayerStyleActivity.class);
			List<LineSymbolizer> lineSymbolizers = new ArrayList<LineSymbolizer>();
			// The underlay goes first, matching the index order onCreate reads; choosing solid or
			// plain dashed drops it even if the rule had one.
			if (secondColorDefined) {
				lineSymbolizers.add(underlaySymbolizer);
			}
	
			lineSymbolizers.add(lineSymbolizer);
			
			// The cast holds because the list was created as an ArrayList just above.
			resultIntent.putParcelableArrayListExtra(RulesLinesListAdapter.EDITED_RULE, (ArrayList<LineSymbolizer>) lineSymbolizers);
			resultIntent.putExtra(RulesLinesListAdapter.EDITED_RULE_POSITION, rulePosition);
			setResult(Activity.RESULT_OK, resultIntent);
		
			finish();
		}
	}
	
	

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The change is handled only when the hash of the field's current text equals that of the
		// edited text. Text matching none of the three labels leaves the style and the flag as
		// they were, though setLineStyle still applies them again.
		if (lineStyleTextView.getText().hashCode() == s.hashCode()) {
			String text = s.toString();
			if (text.equals(styleSolidText)) {
				mSelectedLineStyle = LineStyle.SOLID;
				secondColorDefined = false;
			} else if (text.equals(styleDashedText)) {
				mSelectedLineStyle = LineStyle.DASHED;
				secondColorDefined = false;
			} else if (text.equals(styleDashedWithColorText)) {
				mSelectedLineStyle = LineStyle.DASHED_WITH_COLOR;
				secondColorDefined = true;
			}

			setLineStyle();
		}
		
	}

}

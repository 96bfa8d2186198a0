/*
 * Builds SLD-style map styling rules (Rule objects holding point, line or polygon symbolizers) for
 * vector layers in three ways. Instance methods each draw one random style per geometry kind from
 * the shared Random field, picking marks, colors, dash patterns and fills. Static methods build
 * thematic rule lists. One list has one rule per distinct attribute value, with colors spread
 * around the hue wheel. The other has numeric range classes whose bounds come from the column's
 * minimum and maximum read through AMLDatabase. Both lists put a catch-all rule at index 0, and
 * their per-geometry symbolizer helpers throw IllegalStateException for any layer type other than
 * line, point or polygon.
 */
package pl.com.norveno.android.libs.mlas.style;

import android.content.Context;
import android.graphics.Color;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector.LayerVectorType;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.sld.Fill;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;
import pl.com.norveno.android.sld.ShapeSymbols;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.sld.filter.BinaryLogicOperator;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThan;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsLessThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsNotEqualTo;

public class StyleRandomizer
{
	/**
	 * Titles given to the rules built by the random generators; each symbolizer in such a rule
	 * also receives the title together with the rule's own min and max scale.
	 */
	private static final String LINE_STYLE_NAME = "lines";		//$NON-NLS-1$
	private static final String POINT_STYLE_NAME = "points";	//$NON-NLS-1$
	private static final String POLYGON_STYLE_NAME = "polygons"; //$NON-NLS-1$
	/**
	 * Upper bound on distinct values accepted by generateRandomUniqueValuesStyle; a larger list
	 * makes it throw IllegalNumberOfUniqueValuesException before any rule is built.
	 */
	public static final int MAX_ATTRIBUTE_VALUES = 500;
	/**
	 * Used only by the instance generators; the static methods never touch it, and getUniqueColors
	 * creates its own Random on each call.
	 */
	private Random random = new Random();

	private final static int DEFAULT_PATTERN_SIZE = 30;
	private final static int DEFAULT_STROKE_WIDTH = 3;
	/**
	 * Size of main point marks; adding DEFAULT_HALO_SIZE gives the 38-unit halo placed behind a
	 * 30-unit point.
	 */
	private final static int DEFAULT_POINT_SIZE = 30;
	private final static int DEFAULT_HALO_SIZE = 8;
	/**
	 * Dash array for dashed strokes; under the SLD convention it alternates drawn and blank
	 * lengths, here 30 each.
	 */
	private final static float[] DEFAULT_DASHED_LINE_ARRAY = {30f, 30f};
	/**
	 * Passed as both minimum and maximum scale to every symbolizer the static builders create,
	 * instead of a rule's own scale range.
	 */
	private final static float DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE = 0.0f;

	/**
	 * Returns a single rule titled "points" with one of four marks, sized 30, in a random color.
	 */
	public Rule generateRandomPointStyle() {
		Rule styleRule = new Rule();
		styleRule.setTitle(POINT_STYLE_NAME);

		PointSymbolizer.Marks pointSymbol = getRandomMark();

		// let's decide if we should put some kind of point 'halo' under point symbol
		if (random.nextInt(3) == 2) {
			// Reached for nextInt(3) == 2, one outcome of three. The halo reuses the point's mark
			// but gets its own random color and is added first, at 38 units.
			PointSymbolizer point_halo  = new PointSymbolizer(styleRule.getTitle(), styleRule.getMinScale(), styleRule.getMaxScale() );
			point_halo.setPointColor(getRandomColor());
			point_halo.setPointStyle(pointSymbol);
			point_halo.setPointSize(DEFAULT_POINT_SIZE + DEFAULT_HALO_SIZE, null);
			styleRule.addPointSymbolizer(point_halo);
		}

		// The main point is added after any halo and draws an independent random color, so it can
		// happen to match the halo.
		PointSymbolizer point = new PointSymbolizer(styleRule.getTitle(), styleRule.getMinScale(), styleRule.getMaxScale() );
		point.setPointStyle(pointSymbol);
		point.setPointColor(getRandomColor());
		point.setPointSize(DEFAULT_POINT_SIZE, null);
		styleRule.addPointSymbolizer(point);
		return styleRule;
	}

	/**
	 * Returns a single rule titled "lines" holding one or two line symbolizers, all 3 units wide
	 * with fresh random colors.
	 */
	public Rule generateRandomLineStyle() {
		Rule styleRule = new Rule();
		styleRule.setTitle(LINE_STYLE_NAME);

		boolean useDashedLine = false;

		// Four equal outcomes: 0 and 1 fall to the default and stay solid, 2 only dashes the line,
		// 3 adds a background line of the same width before the main one and dashes the main one,
		// so solid and dashed each come out half the time.
		switch(random.nextInt(4)) {
			case 2:		// let's try dashed line
				useDashedLine = true;
				break;
			case 3:		// let's add some background line
				LineSymbolizer shadowLine  = new LineSymbolizer(styleRule.getTitle(), styleRule.getMinScale(), styleRule.getMaxScale() );
				Stroke shadowLineStroke = new Stroke();
				shadowLineStroke.setStrokeColor(getRandomColor());
				shadowLineStroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);

				shadowLine.setStroke(shadowLineStroke);
				styleRule.addLineSymbolizer(shadowLine);
				useDashedLine = true;	// let's make it dashed too
				break;
			default:	// plain solid line
		}

		// Built after any background line, so the rule lists the main line last; the dash array is
		// set in both branches, solid lines taking Stroke.defaultStrokeDashArray.
		LineSymbolizer lineSymbolizer = new LineSymbolizer(styleRule.getTitle(), styleRule.getMinScale(), styleRule.getMaxScale() );
		Stroke lineStroke = new Stroke();
		lineStroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
		lineStroke.setStrokeColor(getRandomColor());
		if (useDashedLine)
			lineStroke.setStrokeDashArray(DEFAULT_DASHED_LINE_ARRAY);
		else
			lineStroke.setStrokeDashArray(Stroke.defaultStrokeDashArray);

		lineSymbolizer.setStroke(lineStroke);
		styleRule.addLineSymbolizer(lineSymbolizer);

		return styleRule;
	}

	/**
	 * Returns a single rule titled "polygons"; the border follows the same four-way draw as
	 * generateRandomLineStyle, and a second independent draw picks the fill.
	 */
	public Rule generateRandomPolygonStyle() {
		Rule styleRule = new Rule();
		styleRule.setTitle(POLYGON_STYLE_NAME);

		boolean useDashedLine = false;

		// Same odds as the line style: 2 dashes the border, 3 first adds an extra polygon
		// symbolizer with its own random-colored 3-unit stroke and then dashes the main border.
		switch(random.nextInt(4)) {
			case 2:		// let's try dashed line
				useDashedLine = true;
				break;
			case 3:		// let's add some background line
				PolygonSymbolizer shadowLine  = new PolygonSymbolizer(styleRule.getTitle(), styleRule.getMinScale(), styleRule.getMaxScale() );
				Stroke shadowLineStroke = new Stroke();
				shadowLineStroke.setStrokeColor(getRandomColor());
				shadowLineStroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);

				shadowLine.setStroke(shadowLineStroke);
				styleRule.addPolygonSymbolizer(shadowLine);
				useDashedLine = true;	// let's make it dashed too
				break;
			default:	// plain solid border
		}

		PolygonSymbolizer polygonSymbolizer = new PolygonSymbolizer(styleRule.getTitle(), styleRule.getMinScale(), styleRule.getMaxScale() );

		// Second independent nextInt(4): 2 leaves the polygon unfilled, 3 tiles it with a random
		// shape mark, 0 and 1 give a flat random color; with the three border outcomes this makes
		// 3 x 3 = 9 layouts.
		switch(random.nextInt(4)) {
		case 2:		// no fill at all - only border
			polygonSymbolizer.setFill(null);
			break;
		case 3:		// random texture
			Fill textureFill = new Fill();
			// The texture mark is stored as the enum constant's toString form, drawn 30 units
			// large with a 3-unit outline in a random color.
			textureFill.setFillMark(getRandomShapeSymbol().toString());
			textureFill.setGraphicsFillSize(DEFAULT_PATTERN_SIZE);
			textureFill.setFillMarkStrokeWidth(DEFAULT_STROKE_WIDTH);
			textureFill.setFillMarkStrokeColor(getRandomColor());

			polygonSymbolizer.setFill(textureFill);
			break;
		default:	// color with some opacity - just to add some randomness to generated styles
			Fill simpleFill = new Fill();
			simpleFill.setFillColor(getRandomColor());
			// Every flat fill gets the same opacity of 130; only its color varies.
			simpleFill.setFillOpacity(130);

			polygonSymbolizer.setFill(simpleFill);
		}

		// Border set last: width 3 and a random color independent of the fill, dashed when the
		// first draw gave 2 or 3.
		Stroke polygonStroke = new Stroke();
		polygonStroke.setStrokeWidth(DEFAULT_STROKE_WIDTH);
		polygonStroke.setStrokeColor(getRandomColor());
		if (useDashedLine)
			polygonStroke.setStrokeDashArray(DEFAULT_DASHED_LINE_ARRAY);
		else
			polygonStroke.setStrokeDashArray(Stroke.defaultStrokeDashArray);

		polygonSymbolizer.setStroke(polygonStroke);
		styleRule.addPolygonSymbolizer(polygonSymbolizer);

		return styleRule;
	}

	/**
	 * Each channel is drawn from 0 to 255 inclusive; Color.rgb sets alpha to 255, so these colors
	 * are always opaque.
	 */
	private int getRandomColor() {
		return Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
	}

	/**
	 * Draws uniformly among these four marks; no other value of PointSymbolizer.Marks is ever
	 * returned.
	 */
	private PointSymbolizer.Marks getRandomMark() {
		PointSymbolizer.Marks[] marks = {
			PointSymbolizer.Marks.CIRCLE_WITH_FILL,
			PointSymbolizer.Marks.SQUARE,
			PointSymbolizer.Marks.STAR,
			PointSymbolizer.Marks.TRIANGLE
		};
		// now let's pick and return one randomly
		return marks[random.nextInt(marks.length)];
	}

	/**
	 * Uniform over every ShapeSymbols constant, so adding a constant to that enum changes the
	 * texture pool with no change here.
	 */
	private ShapeSymbols getRandomShapeSymbol() {
		// now let's pick and return one randomly
		ShapeSymbols[] allSymbols = ShapeSymbols.values();
		return allSymbols[random.nextInt(allSymbols.length)];
	}

	/**
	 * Checked exception thrown by generateRandomUniqueValuesStyle; its message has the form "612 >
	 * 500".
	 */
	public static class IllegalNumberOfUniqueValuesException extends Exception {
		public IllegalNumberOfUniqueValuesException(String message) {
			super(message);
		}
	}

	/**
	 * Returns 1 + n rules for n values: index 0 is the "others" rule, then one rule per value in
	 * input order. Each value rule matches columnName equal to that value and takes the k-th
	 * generated color; the others rule collects one not-equal test per value. isDxf only matters
	 * for polygons.
	 */
	public static List<Rule> generateRandomUniqueValuesStyle(
									final Context ctx,
									final String columnName,
									final List<String> uniqueValues,
									final LayerVectorType vectorType,
									boolean isDxf)
											throws IllegalNumberOfUniqueValuesException {
		ArrayList<Rule> unique_value_rules = new ArrayList<Rule>();

		// Checked before any color or rule work, so an oversize list fails without building
		// anything.
		if (uniqueValues.size() > MAX_ATTRIBUTE_VALUES)
			throw new IllegalNumberOfUniqueValuesException(uniqueValues.size() + " > " + MAX_ATTRIBUTE_VALUES);

		// One color per value, consumed in input order through colorNumber. getUniqueColors
		// divides by the count, so the list must hold at least one value.
		ArrayList<Integer> colors = getUniqueColors(uniqueValues.size());
		int colorNumber = 0;

		//Others rule
		Rule othersRule = new Rule();
		// Created and added first so it holds index 0; its filter is filled in as the loop runs.
		othersRule.setTitle(ctx.getString(R.string.style_unique_values_others));
		FilterExpression othersFilter = new FilterExpression();
		setOtherSymbolizer(ctx.getString(R.string.style_unique_values_others), othersRule, vectorType);
		unique_value_rules.add(othersRule);

		// The AND operator is added only when two or more not-equal tests will need joining; a
		// single value yields a one-comparison others filter.
		if(uniqueValues.size() > 1)
			othersFilter.addBinaryLogicOperator(BinaryLogicOperator.AND);
		for (final String uniqueValue : uniqueValues) {
			Rule rule = new Rule();
			rule.setTitle(uniqueValue);
			PropertyIsEqualTo isEq = new PropertyIsEqualTo();
			isEq.setPropertyName(columnName);
			isEq.setPropertyValue(uniqueValue);
			FilterExpression fl = new FilterExpression();
			fl.addBinaryComparisonOperator(isEq);
			rule.setFilter(fl);

			PropertyIsNotEqualTo isNotEq = new PropertyIsNotEqualTo();
			isNotEq.setPropertyName(columnName);
			isNotEq.setPropertyValue(uniqueValue);
			// Each value adds its negation to the shared others filter: values "A" and "B" leave
			// AND plus column != A and column != B, the complement of the value rules.
			othersFilter.addBinaryComparisonOperator(isNotEq);

			othersRule.setFilter(othersFilter);
			// columnName, not the value, is passed as the symbolizer name; the value only becomes
			// the rule title.
			setUniqueSymbolizer(columnName, rule, vectorType, colors.get(colorNumber), isDxf);

			unique_value_rules.add(rule);
			colorNumber++;
		}
		unique_value_rules.set(0, othersRule);
		return unique_value_rules;
	}

	/**
	 * Neutral look for the others rule: black 3-unit line, white 30-unit point over a black
	 * 38-unit halo, or white polygon with a black 3-unit border.
	 */
	private static void setOtherSymbolizer(
			final String othersSym,
			Rule othersRul,
			final LayerVectorType vectorType) {
		if(LayerVectorType.LINE.equals(vectorType)) {
			LineSymbolizer otherLineSymbolizer = new LineSymbolizer(othersSym,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
			Stroke strokeLine = new Stroke();
			otherLineSymbolizer.setStroke(strokeLine);
			otherLineSymbolizer.setStrokeWidth(StyleRandomizer.DEFAULT_STROKE_WIDTH);
			otherLineSymbolizer.setStrokeColor(Color.BLACK);
			othersRul.addLineSymbolizer(otherLineSymbolizer);
		} else if(LayerVectorType.POINT.equals(vectorType)) {
			// Halo added before the point, so the point follows it in the rule; sizes 38 and 30.
			PointSymbolizer otherHaloSymbolizer = new PointSymbolizer(othersSym,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
			otherHaloSymbolizer.setPointSize(StyleRandomizer.DEFAULT_POINT_SIZE +
					StyleRandomizer.DEFAULT_HALO_SIZE, null);
			otherHaloSymbolizer.setPointColor(Color.BLACK);
			otherHaloSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
			othersRul.addPointSymbolizer(otherHaloSymbolizer);

			PointSymbolizer otherPointSymbolizer = new PointSymbolizer(othersSym,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
			otherPointSymbolizer.setPointSize(StyleRandomizer.DEFAULT_POINT_SIZE, null);
			otherPointSymbolizer.setPointColor(Color.WHITE);
			otherPointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
			othersRul.addPointSymbolizer(otherPointSymbolizer);
		} else if(LayerVectorType.POLYGON.equals(vectorType)) {
			PolygonSymbolizer otherPolygonSymbolizer = new PolygonSymbolizer(othersSym,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
			Fill otherPolygonFill = new Fill();
			otherPolygonFill.setFillColor(Color.WHITE);
			otherPolygonSymbolizer.setFill(otherPolygonFill);
			Stroke otherPolygonStroke = new Stroke();
			otherPolygonStroke.setStrokeWidth(StyleRandomizer.DEFAULT_STROKE_WIDTH);
			otherPolygonStroke.setStrokeColor(Color.BLACK);
			otherPolygonSymbolizer.setStroke(otherPolygonStroke);
			othersRul.addPolygonSymbolizer(otherPolygonSymbolizer);
		} else {
			// Any other LayerVectorType ends here; a null vectorType passes every equals check and
			// then fails at toString with NullPointerException.
			throw new IllegalStateException("UNKNOW VECTOR LAYER TYPE: " + vectorType.toString());
		}
	}

	/**
	 * Same layouts as setOtherSymbolizer but carrying the value's color: on the line stroke, on
	 * the inner point (the halo stays black), or on both fill and border of a polygon.
	 */
	private static void setUniqueSymbolizer(final String uniqueName, Rule uniqueRule,
							final LayerVectorType vectorType, Integer color, boolean isDxf) {
		if(LayerVectorType.LINE.equals(vectorType)) {
			LineSymbolizer line = new LineSymbolizer(uniqueName,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
			Stroke lineStroke = new Stroke();
			line.setStroke(lineStroke);
			line.setStrokeWidth(StyleRandomizer.DEFAULT_STROKE_WIDTH);
			line.setStrokeColor(color);
			uniqueRule.addLineSymbolizer(line);
		} else if(LayerVectorType.POINT.equals(vectorType)) {
			PointSymbolizer haloSymbo = new PointSymbolizer(uniqueName,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
			haloSymbo.setPointSize(StyleRandomizer.DEFAULT_POINT_SIZE +
					StyleRandomizer.DEFAULT_HALO_SIZE, null);
			haloSymbo.setPointColor(Color.BLACK);
			haloSymbo.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
			uniqueRule.addPointSymbolizer(haloSymbo);

			PointSymbolizer pointSymbo = new PointSymbolizer(uniqueName,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
			pointSymbo.setPointSize(StyleRandomizer.DEFAULT_POINT_SIZE, null);
			pointSymbo.setPointColor(color);
			pointSymbo.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
			uniqueRule.addPointSymbolizer(pointSymbo);
		} else if(LayerVectorType.POLYGON.equals(vectorType)) {
			PolygonSymbolizer uniqueValuePolygon = new PolygonSymbolizer(uniqueName,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
			Fill uniqueValuePolygonFill = new Fill();
			uniqueValuePolygonFill.setFillColor(color);
			// Only polygons of DXF layers get a reduced fill opacity of 32; other polygon fills
			// keep Fill's default opacity, and the border is unaffected either way.
			if (isDxf)
				uniqueValuePolygonFill.setFillOpacity(32);
			uniqueValuePolygon.setFill(uniqueValuePolygonFill);
			Stroke uniqueValuePolygonStroke = new Stroke();
			uniqueValuePolygonStroke.setStrokeWidth(StyleRandomizer.DEFAULT_STROKE_WIDTH);
			uniqueValuePolygonStroke.setStrokeColor(color);
			uniqueValuePolygon.setStroke(uniqueValuePolygonStroke);
			uniqueRule.addPolygonSymbolizer(uniqueValuePolygon);
		} else {
			throw new IllegalStateException("UNKNOW VECTOR LAYER TYPE: " + vectorType.toString());
		}
	}

	/**
	 * Returns exactly numberOfUniqueColors opaque colors. Hue moves by 360 / n plus 60 degrees per
	 * color from a random start and wraps by one subtraction of 360; saturation and brightness
	 * shift each time the countdown hits a multiple of 6.
	 */
	private static ArrayList<Integer> getUniqueColors(int numberOfUniqueColors) {
		ArrayList<Integer> colors = new ArrayList<Integer>();
		float maxX = 360;
		// Integer division before conversion to float: 7 values give a step of 51, not 51.43, so
		// each hue moves 111 degrees.
		float change = 360 / numberOfUniqueColors;
		// numberOfUniqueColors / 6 is integer division too: 12 values give 0.6 / 2 = 0.3. Below 6
		// the divisor is 0 and the result is infinite, but the countdown then never reaches a
		// multiple of 6, so it is not read.
		float changeS = 0.6f / (numberOfUniqueColors / 6);

		float lightnes = 1;
		float saturation = 1;

		Random rand = new Random();
		float start = rand.nextFloat() * maxX;

		float[] lightnesL = new float[] {0.7f, 0.9f, 0.6f, 0.8f, 1.0f};
		int k = 0;

		// Counts down from n to 1; the counter doubles as the trigger for the saturation and
		// brightness changes.
		while (numberOfUniqueColors > 0) {

			if (start + change + 60 > maxX)
				start = start + change + 60 - maxX;
			else
				start = start + change + 60;

			// t captures saturation and brightness before the update below, so a change takes
			// effect from the next color. With 12 values: color 1 uses 1 and 1, colors 2 to 7 use
			// 0.7 and 0.7, colors 8 to 12 use 0.4 and 0.9.
			float[] t = new float[]{start, saturation, lightnes};
			// every sixth color lower the saturation and switch the brightness
			if (numberOfUniqueColors % 6 == 0) {
				// When lowering would reach zero or below, saturation returns to full instead.
				if (saturation - changeS > 0) {
					saturation -= changeS;
				} else {
					saturation = 1;
				}
				// k cycles over the five brightness values 0.7, 0.9, 0.6, 0.8 and 1.0, restarting
				// after the fifth.
				if ( k > 4)
					k = 0;
				lightnes = lightnesL[k++];
			}
			// HSVToColor reads t as hue, saturation and value and returns a color with full alpha.
			colors.add(Color.HSVToColor(t));
			numberOfUniqueColors--;
		}

		return colors;
	}

	/**
	 * Returns numberOfClasses + 1 rules: index 0 matches an empty column value, then one range
	 * class per color. Min and max arrive as strings from AMLDatabase; integer parsing is tried
	 * first, decimal parsing on failure, and if both fail a toast is shown and null returned.
	 * Class i uses colors[i - 1], so settings.getColors() needs at least numberOfClasses entries.
	 */
	public static List<Rule> generateClassificationStyle(
											final Context ctx,
											final String tableName,
											final ClassificationSettings settings,
											final LayerVectorType vectorType) {
		ArrayList<Rule> classifiaction_value_rules = new ArrayList<Rule>();

		int[] colors = settings.getColors();

		int minIntegerClassification, maxIntegerClassification, currentIntegerClassification;
		double minDoubleClassification, maxDoubleClassification, currentDoubleClassification;

		try {
			minIntegerClassification = Integer.valueOf(
					AMLDatabase.getInstance().getMinAttributeForColumn(settings.getColumnName(), tableName));
			maxIntegerClassification = Integer.valueOf(
					AMLDatabase.getInstance().getMaxAttributeForColumn(settings.getColumnName(), tableName));
			// Integer division: min 0, max 10 and 3 classes give a step of 3.
			currentIntegerClassification = (maxIntegerClassification - minIntegerClassification) / settings.getNumberOfClasses();

			// A step below 1 is raised to 1: min 0, max 2 and 5 classes give step 1, so the later
			// classes lie above the maximum.
			if (currentIntegerClassification < 1) {
				currentIntegerClassification = 1;
			}
			//Rules for classification
			for (int i = 0; i <= settings.getNumberOfClasses(); i++) {
				// The loop runs from 0 to numberOfClasses inclusive; rule 0 is extra, and the
				// classes are numbered from 1.
				Rule rule = new Rule();

				// Rule 0 is the catch-all for empty values: an equal-to-"" test with the black and
				// white default look and the localized others title.
				if (i == 0) {
					FilterExpression filterEpression = new FilterExpression();
					PropertyIsEqualTo propertyIsEqualToOperator = new PropertyIsEqualTo();
					propertyIsEqualToOperator.setPropertyName(settings.getColumnName());
					propertyIsEqualToOperator.setPropertyValue("");
					filterEpression.addBinaryComparisonOperator(propertyIsEqualToOperator);

					setClassificationDefaultsSymbolizer(
							ctx.getString(R.string.style_unique_values_others),
							rule, vectorType);
					rule.setTitle(ctx.getString(R.string.style_unique_values_others));
					rule.setFilter(filterEpression);
				} else {
					String title = "";
					FilterExpression filterExpression = new FilterExpression();

					// Only class 1 uses >=, so the minimum itself falls into it; later classes use
					// > on a lower bound of min + (i - 1) * step, which the previous class already
					// includes with <=. With min 0 and step 3, class 2 covers values above 3.
					if (i == 1)
					{
						PropertyIsGreaterThanOrEqualTo propertyIsGreaterThanOrEqualToOperator = new PropertyIsGreaterThanOrEqualTo();
						propertyIsGreaterThanOrEqualToOperator.setPropertyName(settings.getColumnName());
						propertyIsGreaterThanOrEqualToOperator.setPropertyValue(String.valueOf(((i - 1) * currentIntegerClassification) + minIntegerClassification));
						// Titles hold the lower bound, a newline and the upper bound, such as
						// "3\n6".
						title += String.valueOf(((i - 1) * currentIntegerClassification) + minIntegerClassification) + "\n";
						filterExpression.addBinaryComparisonOperator(propertyIsGreaterThanOrEqualToOperator);
					}
					else
					{
						PropertyIsGreaterThan propertyIsGreaterThanOperator = new PropertyIsGreaterThan();
						propertyIsGreaterThanOperator.setPropertyName(settings.getColumnName());
						propertyIsGreaterThanOperator.setPropertyValue(String.valueOf(((i - 1) * currentIntegerClassification) + minIntegerClassification));
						title += String.valueOf(((i - 1) * currentIntegerClassification) + minIntegerClassification) + "\n";
						filterExpression.addBinaryComparisonOperator(propertyIsGreaterThanOperator);
					}

					PropertyIsLessThanOrEqualTo propertyIsLessThanOrEqualToOperator = new PropertyIsLessThanOrEqualTo();
					propertyIsLessThanOrEqualToOperator.setPropertyName(settings.getColumnName());

					// Upper bound for the last class. Min 0, max 10, 3 classes, step 3: class 3
					// starts above 6, the maximum 10 lies beyond that, so the bound is 10 and the
					// title reads "6\n10".
					if (i == settings.getNumberOfClasses())
					{
						// One class over a constant column: min equals max, so the class covers
						// exactly that value.
						if ((i == 1) && (minIntegerClassification == maxIntegerClassification))
						{
							propertyIsLessThanOrEqualToOperator.setPropertyValue(String.valueOf(maxIntegerClassification));
							title += String.valueOf(maxIntegerClassification);
						}
						else
						{
							// With the step raised to 1, the last lower bound can reach or pass
							// the maximum, and the bound becomes min + i * step instead. Min 0,
							// max 2, 5 classes: class 5 covers values above 4 up to 5.
							if (maxIntegerClassification <= ((i - 1) * currentIntegerClassification) + minIntegerClassification)
							{
								propertyIsLessThanOrEqualToOperator.setPropertyValue(String.valueOf((currentIntegerClassification * i) + minIntegerClassification));
								title += String.valueOf((currentIntegerClassification * i) + minIntegerClassification);
							}
							else
							{
								propertyIsLessThanOrEqualToOperator.setPropertyValue(String.valueOf(maxIntegerClassification));
								title += String.valueOf(maxIntegerClassification);
							}
						}
					}
					else
					{
						// Interior classes end at min + i * step, which is also the next class's
						// exclusive lower bound.
						propertyIsLessThanOrEqualToOperator.setPropertyValue(String.valueOf(currentIntegerClassification + minIntegerClassification + (i - 1) * currentIntegerClassification));
						title += String.valueOf(currentIntegerClassification + minIntegerClassification + (i - 1) * currentIntegerClassification);
					}

					filterExpression.addBinaryComparisonOperator(propertyIsLessThanOrEqualToOperator);

					// An AND and a not-equal-to-"" test follow the range tests, so each class also
					// requires a non-empty value, leaving empty values to rule 0.
					filterExpression.addBinaryLogicOperator(BinaryLogicOperator.AND);

					PropertyIsNotEqualTo propertyIsNotEqualToOperator = new PropertyIsNotEqualTo();
					propertyIsNotEqualToOperator.setPropertyName(settings.getColumnName());
					propertyIsNotEqualToOperator.setPropertyValue("");
					filterExpression.addBinaryComparisonOperator(propertyIsNotEqualToOperator);
					rule.setTitle(title);
					rule.setFilter(filterExpression);

					// The localized others string is reused as the symbolizer name for every
					// class; only the color, colors[i - 1], differs.
					setClassificationSymbolizer(
							ctx.getString(R.string.style_unique_values_others),
							rule, vectorType, colors[i - 1]);
				}

				classifiaction_value_rules.add(rule);
			}
		} catch (NumberFormatException ex) {
			// Reached when either bound is not an integer string, such as "2.5". Integer.valueOf
			// also throws NumberFormatException for null, so a null bound lands here, and
			// Double.valueOf(null) then throws the NullPointerException caught below. Both integer
			// parses run before the integer loop, so no rule has been added yet.
			try {
				minDoubleClassification = Double.valueOf(
						AMLDatabase.getInstance().getMinAttributeForColumn(settings.getColumnName(), tableName));
				maxDoubleClassification = Double.valueOf(
						AMLDatabase.getInstance().getMaxAttributeForColumn(settings.getColumnName(), tableName));
				// No rounding or minimum step here: min 0, max 1 and 3 classes give about 0.333.
				currentDoubleClassification = (maxDoubleClassification - minDoubleClassification) / settings.getNumberOfClasses();

				//Rules for classification
				for (int i = 0; i <= settings.getNumberOfClasses(); i++) {
					Rule rule = new Rule();

					if (i == 0) {
						FilterExpression filterEpression = new FilterExpression();
						PropertyIsEqualTo propertyIsEqualToOperator = new PropertyIsEqualTo();
						propertyIsEqualToOperator.setPropertyName(settings.getColumnName());
						propertyIsEqualToOperator.setPropertyValue("");
						filterEpression.addBinaryComparisonOperator(propertyIsEqualToOperator);

						setClassificationDefaultsSymbolizer(
								ctx.getString(R.string.style_unique_values_others),
								rule, vectorType);
						rule.setTitle(ctx.getString(R.string.style_unique_values_others));
						rule.setFilter(filterEpression);
					} else {
						String title = "";
						FilterExpression filterExpression = new FilterExpression();

						if (i == 1) {
							PropertyIsGreaterThanOrEqualTo propertyIsGreaterThanOrEqualToOperator =
									new PropertyIsGreaterThanOrEqualTo();
							propertyIsGreaterThanOrEqualToOperator.setPropertyName(
									settings.getColumnName());
							// Class 1's lower bound uses String.valueOf at full precision, while
							// later bounds go through "%.2f": min 0, max 1, 3 classes give ">=
							// 0.0", "> 0.33", "> 0.67".
							propertyIsGreaterThanOrEqualToOperator.setPropertyValue(
									String.valueOf(
											((i - 1) * currentDoubleClassification) + minDoubleClassification));
							// Titles always show two decimals with Locale.ENGLISH, so the
							// separator is a dot whatever the device locale; class 1 of that
							// example reads "0.00\n0.33".
							title += String.format(
									Locale.ENGLISH,
									"%.2f",
									((i - 1) * currentDoubleClassification) + minDoubleClassification)
											+ "\n";
							filterExpression.addBinaryComparisonOperator(propertyIsGreaterThanOrEqualToOperator);
						} else {
							PropertyIsGreaterThan propertyIsGreaterThanOperator =
									new PropertyIsGreaterThan();
							propertyIsGreaterThanOperator.setPropertyName(
									settings.getColumnName());
							// Locale.ENGLISH keeps a dot separator in the filter value too, and
							// the rounded lower bound equals the previous class's rounded upper
							// bound string.
							propertyIsGreaterThanOperator.setPropertyValue(
									String.format(
											Locale.ENGLISH,
											"%.2f",
											((i - 1) * currentDoubleClassification) + minDoubleClassification));
							title += String.format(
									Locale.ENGLISH,
									"%.2f",
									((i - 1) * currentDoubleClassification) + minDoubleClassification)
											+ "\n";
							filterExpression.addBinaryComparisonOperator(propertyIsGreaterThanOperator);
						}

						PropertyIsLessThanOrEqualTo propertyIsLessThanOrEqualToOperator =
								new PropertyIsLessThanOrEqualTo();
						propertyIsLessThanOrEqualToOperator.setPropertyName(
								settings.getColumnName());

						// The last class ends at the maximum written with String.valueOf at full
						// precision, such as "1.0", so rounding never cuts off the top value.
						if (i == settings.getNumberOfClasses()) {
							propertyIsLessThanOrEqualToOperator.setPropertyValue(
									String.valueOf(maxDoubleClassification));
							title += String.format(
									Locale.ENGLISH,
									"%.2f",
									maxDoubleClassification);
						} else {
							// Interior upper bounds are min + i * step rounded to two decimals:
							// 0.33 and 0.67 in the example.
							propertyIsLessThanOrEqualToOperator.setPropertyValue(
									String.format(
											Locale.ENGLISH,
											"%.2f",
											currentDoubleClassification + minDoubleClassification + (i - 1) * currentDoubleClassification));
							title += String.format(
									Locale.ENGLISH,
									"%.2f",
									currentDoubleClassification + minDoubleClassification + (i - 1) * currentDoubleClassification);
						}

						filterExpression.addBinaryComparisonOperator(
								propertyIsLessThanOrEqualToOperator);

						// As in the integer path, the range tests are followed by an AND and a
						// not-empty test.
						filterExpression.addBinaryLogicOperator(BinaryLogicOperator.AND);

						PropertyIsNotEqualTo propertyIsNotEqualToOperator =
								new PropertyIsNotEqualTo();
						propertyIsNotEqualToOperator.setPropertyName(
								settings.getColumnName());
						propertyIsNotEqualToOperator.setPropertyValue("");
						filterExpression.addBinaryComparisonOperator(
								propertyIsNotEqualToOperator);
						rule.setTitle(title);
						rule.setFilter(filterExpression);

						setClassificationSymbolizer(
								ctx.getString(R.string.style_unique_values_others),
								rule, vectorType, colors[i - 1]);
					}

					classifiaction_value_rules.add(rule);
				}
			} catch (NullPointerException | NumberFormatException nullPointerException) {
				// Reached when a bound is null or not a number in either form; the caller then
				// receives null instead of a list and has to handle that.
				Toast.makeText(
						ctx,
						ctx.getString(R.string.style_unique_values_layer_unable_to_create),
						Toast.LENGTH_LONG).show();
				classifiaction_value_rules = null;
			}
		}
		return classifiaction_value_rules;
	}

	/**
	 * Colored look for one class: a 3-unit line, a 36-unit point over a black 44-unit halo, or a
	 * polygon whose fill and border share the class color.
	 */
	private static void setClassificationSymbolizer(
			final String symbolizerName,
			Rule rule,
			final LayerVectorType vectorType,
			int color) {
		if (LayerVectorType.LINE.equals(vectorType)) {
			LineSymbolizer classificationLineSymbolizer = new LineSymbolizer(symbolizerName,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
			Stroke lineStroke = new Stroke();
			classificationLineSymbolizer.setStroke(lineStroke);
			classificationLineSymbolizer.setStrokeWidth(StyleRandomizer.DEFAULT_STROKE_WIDTH);
			classificationLineSymbolizer.setStrokeColor(color);
			rule.addLineSymbolizer(classificationLineSymbolizer);
		} else if (LayerVectorType.POINT.equals(vectorType)) {
			// The halo is named "circle" while the point gets symbolizerName; its size of 44 is
			// written directly rather than derived from the constants.
			PointSymbolizer haloSymbolizer = new PointSymbolizer("circle",
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
			haloSymbolizer.setPointSize(44, null);
			haloSymbolizer.setPointColor(Color.BLACK);
			haloSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
			rule.addPointSymbolizer(haloSymbolizer);

			PointSymbolizer pointSymbolizer = new PointSymbolizer(symbolizerName,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
			// 30 + 8 - 2 = 36, leaving the point 8 units smaller than the 44-unit halo.
			pointSymbolizer.setPointSize(StyleRandomizer.DEFAULT_POINT_SIZE +
					StyleRandomizer.DEFAULT_HALO_SIZE - 2, null);
			pointSymbolizer.setPointColor(color);
			pointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
			rule.addPointSymbolizer(pointSymbolizer);
		} else if (LayerVectorType.POLYGON.equals(vectorType)) {
			PolygonSymbolizer classificationPolygon = new PolygonSymbolizer(symbolizerName,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
			Fill polygonFill = new Fill();
			polygonFill.setFillColor(color);
			classificationPolygon.setFill(polygonFill);
			Stroke polygonStroke = new Stroke();
			polygonStroke.setStrokeWidth(StyleRandomizer.DEFAULT_STROKE_WIDTH);
			polygonStroke.setStrokeColor(color);
			classificationPolygon.setStroke(polygonStroke);
			rule.addPolygonSymbolizer(classificationPolygon);
		} else {
			throw new IllegalStateException("UNKNOW VECTOR LAYER TYPE: " + vectorType.toString());
		}
	}

	/**
	 * Neutral look for rule 0 of a classification: black line, white 36-unit point over a black
	 * 44-unit halo, or white polygon with a black border. The point names are swapped relative to
	 * setClassificationSymbolizer: here the halo gets symbolizerName and the point is "circle".
	 */
	private static void setClassificationDefaultsSymbolizer(
			final String symbolizerName,
			Rule rule,
			final LayerVectorType vectorType) {
		if (LayerVectorType.LINE.equals(vectorType)) {
			LineSymbolizer otherLineSymbolizer = new LineSymbolizer(symbolizerName,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
			Stroke lineStroke = new Stroke();
			otherLineSymbolizer.setStroke(lineStroke);
			otherLineSymbolizer.setStrokeWidth(StyleRandomizer.DEFAULT_STROKE_WIDTH);
			otherLineSymbolizer.setStrokeColor(Color.BLACK);
			rule.addLineSymbolizer(otherLineSymbolizer);
		} else if (LayerVectorType.POINT.equals(vectorType)) {
			PointSymbolizer otherHaloPointSymbolizer = new PointSymbolizer(symbolizerName,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
			otherHaloPointSymbolizer.setPointSize(44, null);
			otherHaloPointSymbolizer.setPointColor(Color.BLACK);
			otherHaloPointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
			rule.addPointSymbolizer(otherHaloPointSymbolizer);

			PointSymbolizer pointSymbo = new PointSymbolizer("circle",
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
			pointSymbo.setPointSize(StyleRandomizer.DEFAULT_POINT_SIZE +
					StyleRandomizer.DEFAULT_HALO_SIZE - 2, null);
			pointSymbo.setPointColor(Color.WHITE);
			pointSymbo.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
			rule.addPointSymbolizer(pointSymbo);
		} else if (LayerVectorType.POLYGON.equals(vectorType)) {
			PolygonSymbolizer otherPolygonSymbolizer = new PolygonSymbolizer(symbolizerName,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE,
					StyleRandomizer.DEFAULT_UNIQUE_VALUES_MIN_AND_MAX_SCALE);
			Fill otherPolygonFill = new Fill();
			otherPolygonFill.setFillColor(Color.WHITE);
			otherPolygonSymbolizer.setFill(otherPolygonFill);
			Stroke polygonStroke = new Stroke();
			polygonStroke.setStrokeWidth(StyleRandomizer.DEFAULT_STROKE_WIDTH);
			polygonStroke.setStrokeColor(Color.BLACK);
			otherPolygonSymbolizer.setStroke(polygonStroke);
			rule.addPolygonSymbolizer(otherPolygonSymbolizer);
		} else {
			// As in the other helpers, an unsupported type throws here, and a null vectorType
			// fails with NullPointerException at toString.
			throw new IllegalStateException("UNKNOW VECTOR LAYER TYPE: " + vectorType.toString());
		}
	}
}

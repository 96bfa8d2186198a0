/*
 * Creates and stores styles built from randomly generated rules, and reads stored styles back into
 * rules. Both creation paths serialize the rules to SLD XML at the app's screen density and insert
 * the Style through the metadata database's DAO. Parsing turns the stored XML into a fresh list of
 * rules.
 */
package pl.com.norveno.android.sld;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.style.StyleRandomizer;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SldHelper {

	public static Style createSimpleStyleForLayer(LayerVector.LayerVectorType featureType, MetaDatabaseHelper metaDbHelper) throws SQLException, IOException {
		StyleRandomizer styleRandomizer = new StyleRandomizer();
		SldSerializer sldSerializer = new SldSerializer(AppProperties.getInstance().getDensityDpi());
		Style style = new Style();
		Rule rule;
		// Point and line types each get their own kind of random rule; every other value, null
		// included, gets a polygon rule.
		if (LayerVector.LayerVectorType.POINT.equals(featureType)) {
			rule = styleRandomizer.generateRandomPointStyle();
		} else if (LayerVector.LayerVectorType.LINE.equals(featureType)) {
			rule = styleRandomizer.generateRandomLineStyle();
		} else {
			rule = styleRandomizer.generateRandomPolygonStyle();
		}
		style.setName(rule.getTitle());
		style.setSldXml(sldSerializer.serialize(rule.getTitle(), Arrays.asList(rule)));
		metaDbHelper.getDaoFor(Style.class).create(style);
		return style;
	}

	public static Style createMultiRuleStyleForLayer(
			Context context,
			String layerName,
			String column,
			List<String> columnValues,
			LayerVector.LayerVectorType featureType,
			MetaDatabaseHelper metaDbHelper
	) throws IOException, SQLException {
		final int uniqueValuesSize = columnValues.size();
		// Truncates the caller's list in place, e.g. 620 values leave the first 500. The list must
		// support removal, because a fixed-size list throws UnsupportedOperationException.
		if (uniqueValuesSize > 500) {
			columnValues.subList(500, uniqueValuesSize).clear(); // remove all values 500..n
		}
		try {
			List<Rule> randomRules = StyleRandomizer.generateRandomUniqueValuesStyle(context, column, columnValues, featureType, true);
			SldSerializer sldSerializer = new SldSerializer(AppProperties.getInstance().getDensityDpi());
			Style style = new Style();
			style.setName(layerName);
			style.setSldXml(sldSerializer.serialize(layerName, randomRules));
			metaDbHelper.getDaoFor(Style.class).create(style);
			return style;
		} catch (StyleRandomizer.IllegalNumberOfUniqueValuesException e) {
			// The randomizer's error is rethrown as an IOException that carries only its message.
			throw new IOException(e.getMessage());
		}
	}

	public static List<Rule> getRulesForStyle(Context context, Style style, DisplayMetrics metrics) throws IOException {
		InputStream is = null;
		List<Rule> rules;
		try {
			is = new ByteArrayInputStream(style.getSldXml().getBytes("UTF-8"));
			SldParser sldParser = new SldParser();
			rules = new ArrayList<Rule>();
			try {
				sldParser.parserStyle(context, is, style.getName(), rules, metrics);
			} catch (XmlPullParserException e) {
				// Parser errors are wrapped in IOException, so callers deal with a single
				// exception type.
				throw new IOException(e);
			}
		} finally {
			// Closing in finally releases the stream whether parsing succeeds or throws.
			if (is != null) {
				is.close();
			}
		}
		return rules;
	}

}

/*
 * Reads an SLD style document from a stream with an XML pull parser and appends one Rule per Rule
 * element to a list the caller supplies. The parserStyle method stores the display metrics, style
 * name and target list in fields, then readFeed scans the document. Each Rule goes to readRule,
 * which sends every child to a reader for that element. Each reader first requires its own start
 * tag, loops over child start tags until its matching end tag, and passes unknown children to
 * skip, so every reader returns with the parser on its own end tag. Sizes, widths and offsets pass
 * through calculateDipSize using the stored metrics, and filters are built recursively into
 * FilterExpression trees. Every call to parserStyle overwrites the shared fields, so one instance
 * carries the state of one parse at a time.
 */
package pl.com.norveno.android.sld;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.sld.filter.BinaryComparisonOperator;
import pl.com.norveno.android.sld.filter.BinaryLogicOperator;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThan;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsLessThan;
import pl.com.norveno.android.sld.filter.PropertyIsLessThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsLike;
import pl.com.norveno.android.sld.filter.PropertyIsNotEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsNull;

public class SldParser {

	/**
	 * Log tag, used only for the warning about a rotation value that cannot be parsed.
	 */
	private static final String TAG = SldParser.class.getSimpleName();

	//Nazwa domeny
	private static final String nameSpace = null;
    /**
     * Style name for the current parse; readPointSymbolizer registers it with StyleSet as having
     * point geometry.
     */
    private String sldName = null;
    /**
     * List owned by the caller; readRule appends each finished Rule to it in document order.
     */
    private List<Rule> ruleList;
    /**
     * May be null, in which case calculateDipSize returns sizes unconverted.
     */
    private DisplayMetrics metrics;

	/**
	 * The fields are set before parsing starts because the nested readers use them. When dbHelper
	 * is null, readFeed gets and releases its own helper. The stream is closed only when readFeed
	 * returns normally; if an exception propagates, close is not reached.
	 */
	public void parserStyle(Context appContext,
			InputStream inputStream, String sldName,
			List<Rule> ruleList, DisplayMetrics metrics,
			MetaDatabaseHelper dbHelper) throws XmlPullParserException, IOException {

		this.metrics = metrics;
		this.sldName = sldName;
		this.ruleList = ruleList;

		XmlPullParser parser = XmlPullParserFactory.newInstance()
				.newPullParser();
		// With namespace processing off, element and attribute names keep their prefixes. That is
		// why every match in this class uses literal names such as "ogc:Filter" and "xlink:href"
		// with a null namespace.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		// A null encoding lets the parser detect the encoding from the stream.
		parser.setInput(inputStream, null);
		// Moves past the prolog and any whitespace to the root start tag, so the require in
		// readFeed checks the root element itself.
		parser.nextTag();
		readFeed(appContext, parser, dbHelper);
		inputStream.close();
	}

	/**
	 * Passes a null helper, so readFeed opens a helper through OpenHelperManager for this parse
	 * and releases it afterwards.
	 */
	public void parserStyle(Context appContext,
			InputStream inputStream, String sldName,
			List<Rule> ruleList, DisplayMetrics metrics) throws XmlPullParserException, IOException {
		parserStyle(appContext, inputStream, sldName, ruleList, metrics, null);
	}


	private void readFeed(Context appContext, XmlPullParser parser,
			MetaDatabaseHelper dbHelper) throws XmlPullParserException, IOException {

		// The root must be exactly StyledLayerDescriptor. This check is case-sensitive, unlike
		// most name checks that follow, and any other root throws XmlPullParserException.
		parser.require(XmlPullParser.START_TAG, nameSpace, "StyledLayerDescriptor");

		// A helper passed in by the caller is used as is and never released here. Only a helper
		// obtained in this method is released at the end.
		boolean needsLocalHelper = dbHelper == null;

		MetaDatabaseHelper helper = needsLocalHelper ? OpenHelperManager
				.getHelper(appContext, MetaDatabaseHelper.class)
				: dbHelper;

		// Scans every event up to the end of the document, so Rule elements are found at any depth
		// without walking the layers and styles around them. Each readRule call consumes its rule
		// through the end tag, and the scan resumes after it.
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// Names are compared ignoring case, so "rule" also matches. The require inside
			// readRule is case-sensitive, though, so a name other than exactly "Rule" fails there.
			String name = parser.getName();
			// Starts by looking for the entry tag
			if (name.equalsIgnoreCase("Rule"))
				readRule(helper, parser);
		}

		// This release is reached only if the loop finishes without an exception.
		if (needsLocalHelper)
			OpenHelperManager.releaseHelper();
	}

	//Obsluga tagu Rule
	private void readRule(MetaDatabaseHelper helper, XmlPullParser parser) throws XmlPullParserException, IOException {

		// Each symbolizer copies the rule's title and scale limits when the symbolizer is read.
		// Title, MinScaleDenominator and MaxScaleDenominator must therefore appear before the
		// symbolizers for those values to reach them.
		parser.require(XmlPullParser.START_TAG, nameSpace, "Rule");

		Rule rule = new Rule();

		// Every branch leaves the parser on the child's end tag, so the next END_TAG this loop
		// sees is the end of Rule.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if (name.equalsIgnoreCase("Name"))
			{
				rule.setName(readName(parser));
			}
			//Tytul warstwy informacyjnej
			else if (name.equalsIgnoreCase("Title"))
			{
				rule.setTitle(readTitle(parser));
			}
			//Parametry filtra
			else if (name.equalsIgnoreCase("ogc:Filter"))
			{
				// BinaryLogicOperator.NULL makes readFilter require the ogc:Filter tag itself as
				// the root of the expression tree.
				FilterExpression value = readFilter(parser, BinaryLogicOperator.NULL);
				rule.setFilter(value);
			}
			//Minimalna skala
			else if (name.equalsIgnoreCase("MinScaleDenominator"))
			{
				// readText returns an empty string for an empty element, and Float.valueOf then
				// throws NumberFormatException. The same holds for MaxScaleDenominator.
				rule.setMinScale(Float.valueOf(readScaleMin(parser)));
			}
			//Maksymalna skala
			else if (name.equalsIgnoreCase("MaxScaleDenominator"))
			{
				rule.setMaxScale(Float.valueOf(readScaleMax(parser)));
			}
			//Parametry potrzebne do stworzenia wypelnionej elementy
			else if (name.equalsIgnoreCase("PolygonSymbolizer"))
			{
				readPolygonSymbolizer(helper, parser, rule);
			}
			// Symbolizator linii
			else if (name.equalsIgnoreCase("LineSymbolizer"))
			{
				readLineSymbolizer(parser, rule);
			}
			//Parametry potrzebne do stworzenia etykiety
			else if (name.equalsIgnoreCase("TextSymbolizer"))
			{
				readTextSymbolizer(parser, rule);
			}
			//Parametry potrzebne do stworzenia symbolu w warstwie punktowej
			else if (name.equalsIgnoreCase("PointSymbolizer"))
			{
				readPointSymbolizer(helper, parser, rule);
			}
			else
			{
				skip(parser);
			}
		}

		// The rule is added only after its end tag is reached; an exception partway through leaves
		// it out of ruleList.
		ruleList.add(rule);
	}

	//Obsluga tagu PointSymbolizer
	private void readPointSymbolizer(MetaDatabaseHelper helper, XmlPullParser parser, Rule rule)
			throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "PointSymbolizer");

		// Takes the rule's title and scale limits as they stand at this point in the parse.
		PointSymbolizer pointSymbolizer = new PointSymbolizer(rule.getTitle(), rule.getMinScale(), rule.getMaxScale());

		// Adds the style name to StyleSet's point list only if it is not already there, so several
		// PointSymbolizers in one style register it once. Registration happens as soon as the
		// element is seen, before its content is parsed.
		if (StyleSet.getInstance().getAMLPoints().indexOf(sldName) == -1)
		{
			StyleSet.getInstance().addPointGeometry(sldName);
		}

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			//Obsluga tagu Graphic
			if (name.equalsIgnoreCase("Graphic"))
			{
				// Graphic content fills the same PointSymbolizer that is added to the rule below.
				readPointGraphic(helper, parser, pointSymbolizer);
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "PointSymbolizer");

		rule.addPointSymbolizer(pointSymbolizer);

	}

	//Obsluga tagu Graphic
	private void readPointGraphic(MetaDatabaseHelper helper, XmlPullParser parser, PointSymbolizer pointSymbolizer)
			throws IOException, XmlPullParserException {
		// Size is interpreted using the point style already set by a Mark's WellKnownName, so a
		// Mark that comes after Size does not change how that Size was applied.
		parser.require(XmlPullParser.START_TAG, nameSpace, "Graphic");

		// W tej petli obslugiwane sa tagi Mark, ExternalGraphic i Size
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			if (name.equalsIgnoreCase("Mark"))
			{
				readPointMark(helper, parser, pointSymbolizer);
			}
			//Link do ikony symbolu
			else if (name.equalsIgnoreCase("ExternalGraphic"))
			{
				readPointGraphics(parser, pointSymbolizer);
			}
			//Rozmiar symbolu
			else if (name.equalsIgnoreCase("Size"))
			{
				readPointSize(parser, pointSymbolizer);
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "Graphic");
	}

	private void readPointGraphics(XmlPullParser parser, PointSymbolizer pointSymbolizer) throws IOException, XmlPullParserException {

		String xlinkhref;
		// Only the first matching OnlineResource wins while later ones overwrite it, because each
		// call sets the file name again.
		parser.require(XmlPullParser.START_TAG, nameSpace, "ExternalGraphic");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			if (name.equalsIgnoreCase("OnlineResource"))
			{
				// The attribute is looked up by its prefixed name, which works only because
				// namespace processing is off.
				xlinkhref = parser.getAttributeValue(null, "xlink:href");
				pointSymbolizer.setPointGraphicsFileName(xlinkhref);
					// Consumes the END_TAG of an empty OnlineResource element. Without this, the
					// loop's next() would read that END_TAG as the end of ExternalGraphic.
					parser.next();
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "ExternalGraphic");
	}

	private void readPointSize(XmlPullParser parser, PointSymbolizer pointSymbolizer) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "Size");

		// Expects Size to hold plain text. readText returns "" rather than null when the element
		// is empty, so the null checks pass and Float.valueOf("") throws.
		String size = readText(parser);

		// A FONT mark stores the value as a font size, and any mark whose style reports isShape
		// stores it as a point size. Other styles ignore the value. For example, Size 10 at
		// density 2.0 becomes 20 through calculateDipSize.
		if ( (size != null) && (pointSymbolizer.getPointStyle() == PointSymbolizer.Marks.FONT) )
		{
			pointSymbolizer.setPointFontSize(calculateDipSize(Float.valueOf(size)));
		}
		else if ( (size != null) && (pointSymbolizer.getPointStyle().isShape) )
		{
			pointSymbolizer.setPointSize(calculateDipSize(Float.valueOf(size)), null);
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "Size");
	}

	private void readPointMark(MetaDatabaseHelper helper, XmlPullParser parser, PointSymbolizer pointSymbolizer) throws IOException, XmlPullParserException {

		// Fill and Stroke both set the point colour, so whichever comes later in the Mark decides
		// the final colour.
		parser.require(XmlPullParser.START_TAG, nameSpace, "Mark");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			//Typ kształtu symbolu
			if (name.equalsIgnoreCase("WellKnownName"))
			{
				readPointWKN(helper, parser, pointSymbolizer);
			}
			//Dane opisujące parametry stworzenia zapełnienia
			else if (name.equalsIgnoreCase("Fill"))
			{
				readPointFill(parser, pointSymbolizer);
			}
			//Dane opisujące parametry stworzenia obrysu
			else if (name.equalsIgnoreCase("Stroke"))
			{
				readPointStroke(parser, pointSymbolizer);
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "Mark");
	}

	private void readPointStroke(XmlPullParser parser, PointSymbolizer pointSymbolizer) throws IOException, XmlPullParserException {

		String type;
		String stroke_width = null;
		String stroke = null;

		parser.require(XmlPullParser.START_TAG, nameSpace, "Stroke");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			// Parameters are recognised by their name attribute, whatever the element is called.
			// Elements without that attribute go to skip.
			type = parser.getAttributeValue(null, "name");

			if ( (type != null) && (type.equalsIgnoreCase("Stroke")) )
			{
				stroke = readText(parser);
			}
			else if ( (type != null) && (type.equalsIgnoreCase("stroke-width")) )
			{
				stroke_width = readText(parser);
			}
			else
			{
				skip(parser);
			}
		}

		if (stroke != null)
		{
		 	// Overwrites any colour an earlier Fill set on the same point.
		 	pointSymbolizer.setPointColor(stroke);
		}
		if (stroke_width != null)
		{
			 // Stroke width is stored as the point size without dip conversion, unlike the Size
			 // element, and it replaces a Size read earlier.
			 pointSymbolizer.setPointSize(Float.valueOf(stroke_width), null);
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "Stroke");
	}

	private void readPointFill(XmlPullParser parser, PointSymbolizer pointSymbolizer) throws IOException, XmlPullParserException {

		String type;
		String fill = null;

		parser.require(XmlPullParser.START_TAG, nameSpace, "Fill");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			type = parser.getAttributeValue(null, "name");

			// Calling equalsIgnoreCase on the constant tolerates a child that has no name
			// attribute.
			if ("Fill".equalsIgnoreCase(type))
			{
				fill = readText(parser);
			}
			else
			{
				skip(parser);
			}
		}

		if (fill != null)
		{
			pointSymbolizer.setPointColor(fill);
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "Fill");
	}

	private void readPointWKN(MetaDatabaseHelper helper, XmlPullParser parser, PointSymbolizer pointSymbolizer) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "WellKnownName");
		// Shape names are matched ignoring case. Any name that matches no shape is treated as a
		// font glyph reference.
		String WKN = readText(parser);

		if (WKN != null)
		{
			if (WKN.equalsIgnoreCase("circle"))
			{
				//Tworzymy okrąg wewnątrz, którego znajduje się kolor obrysu
				pointSymbolizer.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITH_FILL);
			}
			else if (WKN.equalsIgnoreCase("square") || (WKN.equalsIgnoreCase("rectangle")) )
			{
				// Both square and rectangle map to the same SQUARE mark.
				pointSymbolizer.setPointStyle(PointSymbolizer.Marks.SQUARE);
			}
			else if (WKN.equalsIgnoreCase("triangle"))
			{
				pointSymbolizer.setPointStyle(PointSymbolizer.Marks.TRIANGLE);
			}
			else if (WKN.equalsIgnoreCase("cross"))
			{
				pointSymbolizer.setPointStyle(PointSymbolizer.Marks.CROSS);
			}
			else if (WKN.equalsIgnoreCase("x"))
			{
				pointSymbolizer.setPointStyle(PointSymbolizer.Marks.X);
			}
			else if (WKN.equalsIgnoreCase("star"))
			{
				pointSymbolizer.setPointStyle(PointSymbolizer.Marks.STAR);
			}
			//Font
			else
			{
				String fontName;
				int fontNumber;

				// The FONT style is set even when the name below does not yield a font, so a later
				// Size is then stored as a font size.
				pointSymbolizer.setPointStyle(PointSymbolizer.Marks.FONT);

				//Odczyt nazwy fonta oraz jego id
				String name = WKN.length() > 6 ? WKN.substring(6) : "";
				String[] fontSpecial = name.split("#");

				if (fontSpecial.length > 1)
				{
					fontName = fontSpecial[0];
					// Integer.valueOf accepts decimal digits only; anything else throws
					// NumberFormatException.
					fontNumber = Integer.valueOf(fontSpecial[1]);

					// The database helper is passed along with the font name to setPointFontName.
					pointSymbolizer.setPointFontName(helper, fontName);
					pointSymbolizer.setPointFontNumber(fontNumber);
				}
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "WellKnownName");
	}

	//Obsluga tagu TextSymbolizer
	private void readTextSymbolizer(XmlPullParser parser, Rule rule) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "TextSymbolizer");

		// As with the other symbolizers, Title and scale elements must come before TextSymbolizer
		// in the rule to reach it.
		TextSymbolizer textSymbolizer = new TextSymbolizer(rule.getTitle(), rule.getMinScale(), rule.getMaxScale());

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			if (name.equalsIgnoreCase("Label"))
			{
				readTextLabel(parser, textSymbolizer);
			}
			else if (name.equalsIgnoreCase("Font"))
			{
				readTextFont(parser, textSymbolizer);
			}
			else if (name.equalsIgnoreCase("LabelPlacement"))
			{
				readTextLabelPlacement(parser, textSymbolizer);
			}
			else if (name.equalsIgnoreCase("Halo"))
			{
				readTextLabelHalo(parser, textSymbolizer);
			}
			//Kolor czcionki
			else if (name.equalsIgnoreCase("Fill"))
			{
				// Sets the same label fill colour as font-color inside Font, so whichever of the
				// two is read later wins.
				readTextFill(parser, textSymbolizer);
			}
			//Priorytet
			else if (name.equalsIgnoreCase("Priority"))
			{
				// Reads any Literal inside Priority and discards its value, so that Priority is
				// fully consumed and the outer loop resumes after its end tag.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG)
						continue;

					name = parser.getName();

					if (name.equalsIgnoreCase("ogc:Literal") || name.equalsIgnoreCase("Literal"))
					{
						readText(parser);
					}
					else
					{
						skip(parser);
					}
				}
			}
			else if (name.equalsIgnoreCase("VendorOption"))
			{
				String value;

				// Options are told apart by their name attribute; the value is the element's text.
				value = parser.getAttributeValue(null, "name");

				// If the name attribute is absent, value is null here and this call throws
				// NullPointerException.
				if ( value.equalsIgnoreCase("group") )
				{
					// Only "yes" or "true", in any case, turn grouping on; any other text,
					// including an empty element, turns it off.
					value = readText(parser);
					if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true"))
					{
						textSymbolizer.setLabelGrouping(true);
					}
					else
					{
						textSymbolizer.setLabelGrouping(false);
					}
				}
				else if ( value.equalsIgnoreCase("spaceAround") )
				{
					float fValue;
					value = readText(parser);
					// spaceAround is stored as a raw float with no dip conversion, and empty or
					// non-numeric text throws NumberFormatException.
					fValue = Float.valueOf(value);
					textSymbolizer.setLabelSpaceAround(fValue);
				}
				else if (value.equalsIgnoreCase("followLine"))
				{
					value = readText(parser);
					if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true"))
					{
						textSymbolizer.setFollowLine(true);
					}
					else
					{
						textSymbolizer.setFollowLine(false);
					}
				}
				else if (value.equalsIgnoreCase("maxDisplacement"))
				{
					value = readText(parser);
					// Unlike spaceAround, this value is dip-converted. For example, 5 at density
					// 1.5 becomes 7.5.
					textSymbolizer.setMaxDisplacement(calculateDipSize(Float.valueOf(value)));
				}
				else
				{
					// The text of an unrecognised option is read and dropped so the parser lands
					// on that option's end tag.
					value = readText(parser);
				}
			}
			else
			{
				skip(parser);
			}
		}

		// The symbolizer is added before the end-tag check below, so it is already in the rule if
		// that check throws.
		rule.addTextSymbolizer(textSymbolizer);

		parser.require(XmlPullParser.END_TAG, nameSpace, "TextSymbolizer");
	}

	private void readTextFill(XmlPullParser parser, TextSymbolizer textSymbolizer) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "Fill");

		String temp = null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			// Any child without a name attribute makes name null, and the equalsIgnoreCase call
			// then throws NullPointerException.
			String name = parser.getAttributeValue(null, "name");

			if (name.equalsIgnoreCase("Fill"))
			{
				temp = readText(parser);
			}
			else
			{
				skip(parser);
			}
		}

		if (temp != null)
		{
			textSymbolizer.setLabelFillColor(temp);
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "Fill");
	}

	private void readTextLabelHalo(XmlPullParser parser, TextSymbolizer textSymbolizer) throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "Halo");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			if (name.equalsIgnoreCase("Radius"))
			{
				readTextHaloLabelRadius(parser, textSymbolizer);
			}
			else if (name.equalsIgnoreCase("Fill"))
			{
				readTextHaloLabelFill(parser, textSymbolizer);
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "Halo");
	}

	private void readTextHaloLabelRadius(XmlPullParser parser, TextSymbolizer textSymbolizer) throws IOException,
			XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "Radius");

		String value = null;

		// The radius is set once for each child start tag, using the latest Literal value. A child
		// that is not ogc:Literal leaves value as it was, and bare text inside Radius is never
		// read because TEXT events are passed over. Example: a Literal of 2 at density 2.0 gives a
		// radius of 4.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			if (name.equalsIgnoreCase("ogc:Literal"))
			{
				value = readTextHaloLabelRadiusLiteral(parser);
			}
			else
			{
				skip(parser);
			}

			// Ustawiamy
	 		textSymbolizer.setLabelHaloRadius(calculateDipSize(Float.valueOf(value)));
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "Radius");
	}

	private String readTextHaloLabelRadiusLiteral(XmlPullParser parser) throws IOException, XmlPullParserException {

		// Same steps as readLiteralValue, kept as a separate method.
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:Literal");

		String value = readText(parser);

		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:Literal");

		return value;
	}

	private void readTextHaloLabelFill(XmlPullParser parser, TextSymbolizer textSymbolizer) throws IOException,
			XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "Fill");

		String type;
		String fill = null;
		String fill_opacity = null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			// Parameters are matched by name attribute. A child without that attribute makes type
			// null, and the call below then throws NullPointerException.
			type = parser.getAttributeValue(null, "name");

			if (type.equalsIgnoreCase("Fill"))
			{
				fill = readText(parser);
			}
			else if (type.equalsIgnoreCase("fill-opacity"))
			{
				fill_opacity = readText(parser);
			}
			else
			{
				skip(parser);
			}
		}

		if (fill != null)
		{
			textSymbolizer.setLabelHaloFill(fill);
		}
		if (fill_opacity != null)
		{
			// Halo opacity is stored as the raw float, not scaled to 0..255 as polygon and line
			// opacities are.
			textSymbolizer.setLabelHaloFillOpacity(Float.valueOf(fill_opacity));
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "Fill");
	}


	private void readTextLabelPlacement(XmlPullParser parser, TextSymbolizer textSymbolizer) throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "LabelPlacement");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			// PointPlacement and LinePlacement each set the line-placement flag, so the one read
			// last decides it.
			if (name.equalsIgnoreCase("PointPlacement"))
			{
				readTextLabelPointPlacement(parser, textSymbolizer);
			}
			else if (name.equalsIgnoreCase("LinePlacement"))
			{
				readTextLabelLinePlacement(parser, textSymbolizer);
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "LabelPlacement");
	}

	private void readTextLabelLinePlacement(XmlPullParser parser,
			TextSymbolizer textSymbolizer) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "LinePlacement");

		// Set before the children are read, so the flag holds even when LinePlacement is empty.
		textSymbolizer.setLinePlacement(true);

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			//Odleglosc od linii pod jaka stawiana bedzie etykieta
			if (name.equalsIgnoreCase("PerpendicularOffset"))
			{
				readPerpendicularOffset(parser, textSymbolizer);
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "LinePlacement");
	}

	private void readPerpendicularOffset(XmlPullParser parser, TextSymbolizer textSymbolizer)
			throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "PerpendicularOffset");
		// Expects plain text. readText leaves the parser on the end tag, which the next line
		// checks before the value is converted; for example, 4 at density 2.0 becomes 8.
		String value = readText(parser);
		parser.require(XmlPullParser.END_TAG, nameSpace, "PerpendicularOffset");
		textSymbolizer.setPerpendicularOffset(calculateDipSize(Float.valueOf(value)));
	}

	private void readTextLabelPointPlacement(XmlPullParser parser, TextSymbolizer textSymbolizer) throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "PointPlacement");

		// Clears line placement that an earlier LinePlacement may have set.
		textSymbolizer.setLinePlacement(false);

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			if (name.equalsIgnoreCase("AnchorPoint"))
			{
				readTextLabelAnchorPoint(parser, textSymbolizer);
			}
			//Obrót wyrazu
			else if (name.equalsIgnoreCase("Rotation"))
			{
				readTextLabelRotation(parser, textSymbolizer);
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "PointPlacement");
	}

	private void readTextLabelRotation(XmlPullParser parser,
									   TextSymbolizer textSymbolizer) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, nameSpace, "Rotation");
		// Collects the bare text fragments directly inside Rotation, so text split around child
		// elements is joined before parsing.
		StringBuilder rotationValueBuilder = new StringBuilder();

		boolean isRotationAttribute = false;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				if (parser.getEventType() == XmlPullParser.TEXT) {
					rotationValueBuilder.append(parser.getText());
				} else {
					// next() reports only start tags, end tags, text and document boundaries, so
					// this branch is reached only at document boundaries.
					skip(parser);
				}
				continue;
			}
			String name = parser.getName();

			// A PropertyName child makes the rotation come from a feature attribute, and any bare
			// text is then ignored.
			if (name.equalsIgnoreCase("ogc:PropertyName")) {
				String rotationAttribute = readText(parser);
				textSymbolizer.setRotationAttribute(rotationAttribute);
				isRotationAttribute = true;
			} else {
				// Skipped children take their text with them. A rotation wrapped in ogc:Literal
				// therefore leaves only whitespace in the builder, and the parse below logs a
				// warning.
				skip(parser);
			}
		}
		// Example: the text " 45 " trims to "45" and sets a rotation of 45.0. Blank or non-numeric
		// text logs a warning and leaves the rotation unset.
		if (!isRotationAttribute) {
			String rotationValueStr = rotationValueBuilder.toString().trim();
			try {
				Float rotation = Float.valueOf(rotationValueStr);
				textSymbolizer.setRotationValue(rotation);
			} catch (NumberFormatException e) {
				Log.w(TAG, "Invalid rotation value in SLD label: " + rotationValueStr);
			}
		}
	}

	private void readTextLabelAnchorPoint(XmlPullParser parser,
			TextSymbolizer textSymbolizer) throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "AnchorPoint");

		// Each coordinate stays null when its element is absent and is passed on as the raw string
		// without conversion.
		String x = null, y = null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			//Polozenie w prawo
			if (name.equalsIgnoreCase("AnchorPointX"))
			{
				x = readText(parser);
			}
			//Polozenie w gore
			else if (name.equalsIgnoreCase("AnchorPointY"))
			{
				y = readText(parser);
			}
			else
			{
				skip(parser);
			}
		}

		textSymbolizer.setLabelAnchorPointX(x);
		textSymbolizer.setLabelAnchorPointY(y);

		parser.require(XmlPullParser.END_TAG, nameSpace, "AnchorPoint");

	}

	private void readTextFont(XmlPullParser parser, TextSymbolizer textSymbolizer) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "Font");

		String type;
		String font_style = null, font_size = null, font_weight = null, font_color = null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			// There is no null guard, so a child without a name attribute throws
			// NullPointerException on the first comparison.
			type = parser.getAttributeValue(null, "name");

			//Styl
			if (type.equalsIgnoreCase("font-style"))
			{
				font_style = readText(parser);
			}
			//Rozmiar
			else if (type.equalsIgnoreCase("font-size"))
			{
				font_size = readText(parser);
			}
			//Grubosc
			else if (type.equalsIgnoreCase("font-weight"))
			{
				font_weight = readText(parser);
			}
			//Kolor
			else if (type.equalsIgnoreCase("font-color"))
			{
				font_color = readText(parser);
			}
			else
			{
				skip(parser);
			}
		}

		if (font_style != null)
		{
			textSymbolizer.setLabelFontStyle(font_style);
		}
		if (font_size != null)
		{
			// Font size is dip-converted; for example, 12 at density 2.0 becomes 24. Style and
			// weight are passed on as strings.
			textSymbolizer.setLabelFontSize(calculateDipSize(Float.valueOf(font_size)));
		}
		if (font_weight != null)
		{
			textSymbolizer.setLabelFontWeight(font_weight);
		}
		if (font_color != null)
		{
			// Writes the same label fill colour as the Fill element handled in readTextSymbolizer.
			textSymbolizer.setLabelFillColor(font_color);
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "Font");
	}

	private void readTextLabel(XmlPullParser parser, TextSymbolizer textSymbolizer) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "Label");

		LabelContent labelContent = new LabelContent();

		// nextToken is used instead of next so that entity references arrive as separate
		// ENTITY_REF events and are not merged into the surrounding text.
		while (parser.nextToken() != XmlPullParser.END_TAG) {

			if (parser.getEventType() == XmlPullParser.ENTITY_REF)
			{
				// For a known entity such as &amp;, getText gives its replacement text, which is
				// stored as a connector between columns.
				labelContent.addLabelConnector(parser.getText());
			}
			else if (parser.getEventType() == XmlPullParser.TEXT)
			{
				// The first text event fills the prefix and the next fills the suffix; further
				// text is dropped. Whitespace-only text also counts, because nextToken reports it
				// as TEXT. Example: "Nr <ogc:PropertyName>id</ogc:PropertyName> m" gives prefix
				// "Nr ", column id and suffix " m".
				if (labelContent.getPrefix().equalsIgnoreCase(""))
				{
					labelContent.setPrefix(parser.getText());
				}
				else if (labelContent.getSuffix().equalsIgnoreCase(""))
				{
					labelContent.setSuffix(parser.getText());
				}
			}

			// Text, entity, comment and other token events end here; only start tags go on to the
			// element checks.
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			String name = parser.getName();

			if (name.equalsIgnoreCase("ogc:PropertyName"))
			{
				// readText uses next(), which is enough here because a PropertyName holds only
				// text.
				labelContent.addLabelColumn(readText(parser));
			}
			else if (name.equalsIgnoreCase("ogc:Function"))
			{
				readTextFunction(parser, labelContent);
			}
			else
			{
				skip(parser);
			}
		}

		textSymbolizer.setLabelContent(labelContent);

		parser.require(XmlPullParser.END_TAG, nameSpace, "Label");
	}

	private void readTextFunction(XmlPullParser parser, LabelContent labelContent) throws IOException, XmlPullParserException {

		// The function name is never read. Only the function's PropertyName arguments reach
		// labelContent, in document order, and every other argument is skipped.
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:Function");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if (name.equalsIgnoreCase("ogc:PropertyName"))
			{
				labelContent.addLabelColumn(readText(parser));
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:Function");
	}

	private void readPolygonSymbolizer(MetaDatabaseHelper helper, XmlPullParser parser, Rule rule) throws IOException,
			XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "PolygonSymbolizer");

		// Copies the rule's title and scales at the moment the element is read, as the other
		// symbolizers do.
		PolygonSymbolizer polygonSymbolizer = new PolygonSymbolizer(rule.getTitle(), rule.getMinScale(), rule.getMaxScale());

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			//Dane odnosnie wypelnienia poligonu (obrazek, kolor ...)
			if (name.equalsIgnoreCase("Fill"))
			{
				polygonSymbolizer.setFill(readPolygonFill(helper, parser));
			}
			//Dane dotycace obrysu (kolor, kreskowanie, grubosc ...)
			else if (name.equalsIgnoreCase("Stroke"))
			{
				polygonSymbolizer.setStroke(readPolygonStroke(parser));
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "PolygonSymbolizer");

		rule.addPolygonSymbolizer(polygonSymbolizer);
	}

	private Fill readPolygonFill(MetaDatabaseHelper helper, XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "Fill");

		String type, name;
		String fill_value = null;
		String fill_opacity = null;
		Fill fill = new Fill();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			// Children carrying a name attribute are treated as fill parameters. A child without
			// one is checked for GraphicFill, and anything else is skipped.
			type = parser.getAttributeValue(null, "name");
			name = parser.getName();

			if (type != null)
			{
				if(type.equalsIgnoreCase("Fill"))
				{
					fill_value = readText(parser);
				}
				else if(type.equalsIgnoreCase("fill-opacity"))
				{
					fill_opacity = readText(parser);
				}
			}
			else if(name.equalsIgnoreCase("GraphicFill"))
			{
				// GraphicFill writes straight into the same Fill object that carries the colour
				// and opacity.
				readPolygonGraphic(helper, parser, fill);
			}
			else
			{
				skip(parser);
			}
		}

		if (fill_value != null)
		{
			fill.setFillColor(fill_value);
		}
		if (fill_opacity != null)
		{
			// Opacity from 0 to 1 is scaled to an alpha from 0 to 255 and truncated; for example,
			// 0.5 gives 127.5, stored as 127. Values outside 0 to 1 are not clamped.
			fill.setFillOpacity((int)(255 * Float.valueOf(fill_opacity)));
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "Fill");

		return fill;
	}

	private void readPolygonGraphic(MetaDatabaseHelper helper, XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "GraphicFill");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			if (name.equalsIgnoreCase("Graphic"))
			{
				readPolygonGraphicFill(helper, parser, fill);
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "GraphicFill");
	}

	private void readPolygonGraphicFill(MetaDatabaseHelper helper, XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {

		// ExternalGraphic, Size and Mark may come in any order, and each writes its own part of
		// the Fill.
		parser.require(XmlPullParser.START_TAG, nameSpace, "Graphic");

		// W tej petli obslugiwane sa tagi ExternalGraphic, Size i Mark
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			//Link do ikony
			if (name.equalsIgnoreCase("ExternalGraphic"))
			{
				readPolygonExternalGraphics(helper, parser, fill);
			}
			//Rozmiar ikony
			else if (name.equalsIgnoreCase("Size"))
			{
				readPolygonGraphicsSize(parser, fill);
			}
			// Symbol wypelnienia
			else if (name.equalsIgnoreCase("Mark"))
			{
				readPolygonFillMark(parser, fill);
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "Graphic");
	}

	private void readPolygonFillMark(XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {

		// Only WellKnownName and Stroke are read; a Fill inside the Mark is skipped.
		parser.require(XmlPullParser.START_TAG, nameSpace, "Mark");

		//W tej petli obslugiwane sa tagi Stroke i WellKnownName
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			//Nazwa symbolu
			if (name.equalsIgnoreCase("WellKnownName"))
			{
				readPolygonWKN(parser, fill);
			}
			//Dane dotyczay obrysu symbolu
			else if (name.equalsIgnoreCase("Stroke"))
			{
				readPolygonMarkFillStroke(parser, fill);
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "Mark");
	}

	private void readPolygonMarkFillStroke(XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "Stroke");

		String type;
		String stroke_width = null;
		String stroke = null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			// As in the other stroke readers, parameters are recognised by their name attribute,
			// and the null checks let elements without one fall through to skip.
			type = parser.getAttributeValue(null, "name");

			//Kolor obrysu symbolu
			if ( (type != null) && (type.equalsIgnoreCase("Stroke")) )
			{
				stroke = readText(parser);
			}
			//Grubosc obrysu symbolu
			else if ( (type != null) && (type.equalsIgnoreCase("stroke-width")) )
			{
				stroke_width = readText(parser);
			}
			else
			{
				skip(parser);
			}
		}

		if (stroke != null)
		{
			fill.setFillMarkStrokeColor(stroke);
		}
		if (stroke_width != null)
		{
			// Width is dip-converted, then truncated to int; for example, 1.5 at density 1.5 gives
			// 2.25, stored as 2.
			fill.setFillMarkStrokeWidth((int)calculateDipSize((Float.valueOf(stroke_width))));
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "Stroke");
	}

	private void readPolygonWKN(XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "WellKnownName");
		// Name of the symbol
		String WKN = readText(parser);

		if (WKN != null)
		{
			if(WKN.startsWith("shape://"))
			{
				fill.setFillMark(WKN.substring(8));
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "WellKnownName");
	}

	private void readPolygonGraphicsSize(XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "Size");

		// Size can hold either bare text or an ogc:Literal child, and the loop below finds out
		// which one is present.
		String value;
		String name;

		do {
			// Advances one event at a time until it finds non-blank text or an ogc:Literal start
			// tag. getText is null on tags and getName is null on text, which the loop condition
			// allows for. Whitespace before a Literal is passed over.
			parser.next();
			value = parser.getText();
			name = parser.getName();
		}
		while(((value == null) || value.trim().equalsIgnoreCase("")) && ((name == null) || !(name.equalsIgnoreCase("ogc:Literal"))));

		// Jesli istnieja wartosci na Size

		if ((value != null) && ! value.trim().equalsIgnoreCase(""))
		{
			// The bare-text form is dip-converted and truncated to int; for example, 16 at density
			// 1.5 gives 24. The next() call moves onto Size's end tag.
			fill.setGraphicsFillSize((int)calculateDipSize((Float.valueOf(value))));
			parser.next();
		}
		//Jesli jest tag ogc:Literal
		else
			if (name.equalsIgnoreCase("ogc:Literal"))
			{
				// The Literal form is stored as the raw float, without dip conversion or
				// truncation.
				fill.setGraphicsFillSize(Float.valueOf(readLiteralValue(parser)));

				// readLiteralValue leaves the parser on the Literal's end tag, so this loop passes
				// over the whitespace that follows and stops on the next END_TAG, expected to be
				// Size's.
				while (parser.next() != XmlPullParser.END_TAG) {
					if (parser.getEventType() != XmlPullParser.START_TAG)
						continue;
				}
			}

		parser.require(XmlPullParser.END_TAG, nameSpace, "Size");
	}

	private void readPolygonExternalGraphics(MetaDatabaseHelper helper,
			XmlPullParser parser, Fill fill) throws IOException, XmlPullParserException {
		String xlinkhref;
		parser.require(XmlPullParser.START_TAG, nameSpace, "ExternalGraphic");

		//W tej petli obslugiwane jest OnlineResource
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			if (name.equalsIgnoreCase("OnlineResource"))
			{
				xlinkhref = parser.getAttributeValue(null, "xlink:href");
				// The database helper goes to the Fill along with the link, which the Fill handles
				// itself.
				fill.setGraphicsFillHref(helper,xlinkhref);
					// Consumes the END_TAG of an empty OnlineResource, as in readPointGraphics, so
					// the loop does not end early.
					parser.next();
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "ExternalGraphic");
	}

	private Stroke readPolygonStroke(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "Stroke");

		String type;
		String stroke_value = null;
		String stroke_width = null;
		String stroke_dash_array = null;
		String stroke_opacity = null;
		Stroke stroke = new Stroke();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			// Parameters are matched by name attribute whatever the element is called. Calling
			// equalsIgnoreCase on each constant handles a null attribute by falling through to
			// skip.
			type = parser.getAttributeValue(null, "name");

			// Kolor
			if ("Stroke".equalsIgnoreCase(type))
			{
				stroke_value = readText(parser);
			}
			//Szerokosc
			else if ("stroke-width".equalsIgnoreCase(type))
			{
				stroke_width = readText(parser);
			}
			//Kreskowanie
			else if ("stroke-dasharray".equalsIgnoreCase(type))
			{
				stroke_dash_array = readText(parser);
			}
			//Przezroczystosc
			else if ("stroke-opacity".equalsIgnoreCase(type))
			{
				stroke_opacity = readText(parser);
			}
			else
			{
				skip(parser);
			}
		}

		//Ustawiamy tylko parametry, ktore maja wartosci
		if (stroke_value != null)
		{
			stroke.setStrokeColor(stroke_value);
		}
		if (stroke_width != null)
		{
			stroke.setStrokeWidth(calculateDipSize(Float.valueOf(stroke_width)));
		}
		if (stroke_dash_array != null)
		{
			// The dash pattern must be separated by single whitespace characters; see
			// stringToFloatArray.
			stroke.setStrokeDashArray(stringToFloatArray(stroke_dash_array));
		}
		if (stroke_opacity != null)
		{
			// Opacity from 0 to 1 becomes alpha from 0 to 255, truncated; for example, 0.8 gives
			// 204.
			stroke.setStrokeOpacity((int)(255 * Float.valueOf(stroke_opacity)));
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "Stroke");

		return stroke;
	}

	private FilterExpression readFilter(XmlPullParser parser, BinaryLogicOperator logicOperator) throws IOException, XmlPullParserException {

		String requireTag;

		// The operator passed in decides which tag this call must open and close, so one method
		// reads the top-level ogc:Filter and any nested ogc:And, ogc:Or or ogc:Not.
		switch (logicOperator){
		case AND:
			requireTag = "ogc:And";
			break;
		case OR:
			requireTag = "ogc:Or";
			break;
		case NOT:
			requireTag = "ogc:Not";
			break;
		default: //np. NULL
			requireTag = "ogc:Filter";
			break;
		}

		parser.require(XmlPullParser.START_TAG, nameSpace, requireTag);

		FilterExpression expression = new FilterExpression();

		// Every expression records its own logic operator, NULL for the root, and holds its nested
		// expressions and comparisons. Example: a Filter wrapping an And of two comparisons yields
		// a NULL root holding one AND expression that holds both comparisons.
		expression.addBinaryLogicOperator(logicOperator);

		// Nested logic elements recurse and come back on their own end tag, so this loop ends on
		// the END_TAG of requireTag.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("ogc:Or")) {
				expression.addExpression(readFilter(parser, BinaryLogicOperator.OR));
			} else if (name.equalsIgnoreCase("ogc:And")) {
				expression.addExpression(readFilter(parser, BinaryLogicOperator.AND));
			} else if (name.equalsIgnoreCase("ogc:Not")) {
				expression.addExpression(readFilter(parser, BinaryLogicOperator.NOT));
			} else if (name.startsWith("ogc:PropertyIs")) {
				// The prefix test is case-sensitive while the other names here ignore case.
				// Comparisons without a reader, such as a Between, are skipped by
				// readBinaryComparisonOperator and come back null.
				BinaryComparisonOperator operator = readBinaryComparisonOperator(parser, name);
				// A null result means the comparison was skipped and is left out of the
				// expression.
				if (operator != null)
					expression.addBinaryComparisonOperator(operator);
			} else {
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, requireTag);

		return expression;
	}

	private BinaryComparisonOperator readBinaryComparisonOperator(XmlPullParser parser, String name) throws IOException, XmlPullParserException {

		BinaryComparisonOperator operator = null;

		// Each known comparison has its own reader that builds the matching operator type.
		// Anything else is consumed by skip, and null is returned.
		if (name.equalsIgnoreCase("ogc:PropertyIsEqualTo"))
		{
			operator = readPropertyIsEqualTo(parser);
		}
		else if (name.equalsIgnoreCase("ogc:PropertyIsGreaterThan"))
		{
			operator = readPropertyIsGreaterThan(parser);
		}
		else if (name.equalsIgnoreCase("ogc:PropertyIsGreaterThanOrEqualTo"))
		{
			operator = readPropertyIsGreaterThanOrEqualTo(parser);
		}
		else if (name.equalsIgnoreCase("ogc:PropertyIsLessThan"))
		{
			operator = readPropertyIsLessThan(parser);
		}
		else if (name.equalsIgnoreCase("ogc:PropertyIsLessThanOrEqualTo"))
		{
			operator = readPropertyIsLessThanOrEqualTo(parser);
		}
		else if (name.equalsIgnoreCase("ogc:PropertyIsLike"))
		{
			operator = readPropertyIsLike(parser);
		}
		else if (name.equalsIgnoreCase("ogc:PropertyIsNotEqualTo"))
		{
			operator = readPropertyIsNotEqualTo(parser);
		}
		else if (name.equalsIgnoreCase("ogc:PropertyIsNull"))
		{
			operator = readPropertyIsNull(parser);
		}
		else
		{
			skip(parser);
		}

		return operator;
	}

	private BinaryComparisonOperator readPropertyIsNull(XmlPullParser parser) throws IOException, XmlPullParserException {

		// Only the property name is read, because this comparison takes no literal value.
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsNull");

		BinaryComparisonOperator operator = new PropertyIsNull();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			if (name.equalsIgnoreCase("ogc:PropertyName"))
			{
				// A second PropertyName calls the setter again with the later name.
				operator.setPropertyName(readPropertyName(parser));
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsNull");

		return operator;
	}

	private BinaryComparisonOperator readPropertyIsNotEqualTo(XmlPullParser parser) throws IOException, XmlPullParserException {

		// PropertyName and Literal may come in either order. Both are kept as strings, and any
		// other child is skipped.
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsNotEqualTo");

		BinaryComparisonOperator operator = new PropertyIsNotEqualTo();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			if (name.equalsIgnoreCase("ogc:PropertyName"))
			{
				operator.setPropertyName(readPropertyName(parser));
			}
			else if (name.equalsIgnoreCase("ogc:Literal"))
			{
				operator.setPropertyValue(readLiteralValue(parser));
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsNotEqualTo");

		return operator;
	}

	private BinaryComparisonOperator readPropertyIsLike(XmlPullParser parser) throws IOException, XmlPullParserException {

		// Only the PropertyName and Literal children are read; attributes on the PropertyIsLike
		// element are never looked at.
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsLike");

		BinaryComparisonOperator operator = new PropertyIsLike();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			if (name.equalsIgnoreCase("ogc:PropertyName"))
			{
				operator.setPropertyName(readPropertyName(parser));
			}
			else if (name.equalsIgnoreCase("ogc:Literal"))
			{
				operator.setPropertyValue(readLiteralValue(parser));
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsLike");

		return operator;
	}

	private BinaryComparisonOperator readPropertyIsLessThanOrEqualTo(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsLessThanOrEqualTo");

		// Same pattern as the other comparison readers: name and literal as strings in any order,
		// other children skipped.
		BinaryComparisonOperator operator = new PropertyIsLessThanOrEqualTo();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			if (name.equalsIgnoreCase("ogc:PropertyName"))
			{
				operator.setPropertyName(readPropertyName(parser));
			}
			else if (name.equalsIgnoreCase("ogc:Literal"))
			{
				operator.setPropertyValue(readLiteralValue(parser));
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsLessThanOrEqualTo");

		return operator;
	}

	private BinaryComparisonOperator readPropertyIsLessThan(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsLessThan");

		// Same pattern: the operator type alone distinguishes this comparison from the others.
		BinaryComparisonOperator operator = new PropertyIsLessThan();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			if (name.equalsIgnoreCase("ogc:PropertyName"))
			{
				operator.setPropertyName(readPropertyName(parser));
			}
			else if (name.equalsIgnoreCase("ogc:Literal"))
			{
				operator.setPropertyValue(readLiteralValue(parser));
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsLessThan");

		return operator;
	}

	private BinaryComparisonOperator readPropertyIsGreaterThan(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsGreaterThan");

		// Same pattern: PropertyName and Literal children fill the operator, and all else is
		// skipped.
		BinaryComparisonOperator operator = new PropertyIsGreaterThan();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			if (name.equalsIgnoreCase("ogc:PropertyName"))
			{
				operator.setPropertyName(readPropertyName(parser));
			}
			else if (name.equalsIgnoreCase("ogc:Literal"))
			{
				operator.setPropertyValue(readLiteralValue(parser));
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsGreaterThan");

		return operator;
	}

	private BinaryComparisonOperator readPropertyIsEqualTo(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsEqualTo");

		// Same pattern: the literal is kept as text, and its comparison is left to the operator.
		BinaryComparisonOperator operator = new PropertyIsEqualTo();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			if (name.equalsIgnoreCase("ogc:PropertyName"))
			{
				operator.setPropertyName(readPropertyName(parser));
			}
			else if (name.equalsIgnoreCase("ogc:Literal"))
			{
				operator.setPropertyValue(readLiteralValue(parser));
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsEqualTo");

		return operator;
	}

	private BinaryComparisonOperator readPropertyIsGreaterThanOrEqualTo(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyIsGreaterThanOrEqualTo");

		// Same pattern as the other comparison readers, with its own operator type.
		BinaryComparisonOperator operator = new PropertyIsGreaterThanOrEqualTo();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			if (name.equalsIgnoreCase("ogc:PropertyName"))
			{
				operator.setPropertyName(readPropertyName(parser));
			}
			else if (name.equalsIgnoreCase("ogc:Literal"))
			{
				operator.setPropertyValue(readLiteralValue(parser));
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyIsGreaterThanOrEqualTo");

		return operator;
	}

	private void readLineSymbolizer(XmlPullParser parser, Rule rule) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "LineSymbolizer");

		// Copies the rule's title and scales as they are when the element is read.
		LineSymbolizer lineSymbolizer = new LineSymbolizer(rule.getTitle(), rule.getMinScale(), rule.getMaxScale());

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			// Only Stroke is read from a line symbolizer, and any other child is skipped.
			if (name.equalsIgnoreCase("Stroke"))
			{
				lineSymbolizer.setStroke(readLineStroke(parser));
			}
			else
			{
				skip(parser);
			}
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "LineSymbolizer");

		rule.addLineSymbolizer(lineSymbolizer);
	}

	/**
	 * Must be called on a start tag, and returns with the parser on that element's matching end
	 * tag. Depth counts open elements; for <A><B/>x</A> it goes 1, 2 on B's start, 1 on B's end,
	 * then 0 on A's end.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			// Thrown when skip is not called on a start tag, because depth counting from 1 would
			// then be wrong.
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

	private Stroke readLineStroke(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "Stroke");

		String type;
		String stroke_value = null;
		String stroke_width = null;
		String stroke_dash_array = null;
		String stroke_opacity = null;
		String stroke_linejoin = null;
		String stroke_linecap = null;

		Stroke stroke = new Stroke();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();

			// Unlike readPolygonStroke, only elements named CssParameter are read here. Any other
			// element, whatever its name attribute, is skipped whole.
			if (name.equalsIgnoreCase("CssParameter"))
			{
				type = parser.getAttributeValue(null, "name");

				if ("Stroke".equalsIgnoreCase(type))
				{
					stroke_value = readText(parser);
				}
				else if ("stroke-width".equalsIgnoreCase(type))
				{
					stroke_width = readText(parser);
				}
				else if ("stroke-dasharray".equalsIgnoreCase(type))
				{
					stroke_dash_array = readText(parser);
				}
				else if ("stroke-opacity".equalsIgnoreCase(type))
				{
					stroke_opacity = readText(parser);
				}
				else if ("stroke-linejoin".equalsIgnoreCase(type))
				{
					stroke_linejoin = readText(parser);
				}
				else if ("stroke-linecap".equalsIgnoreCase(type))
				{
					stroke_linecap = readText(parser);
				}
				else
				{
					// The text of an unrecognised CssParameter is read and dropped so the parser
					// ends on its end tag.
					readText(parser);
				}

			}
			else
			{
				skip(parser);
			}
		}

		if (stroke_value != null)
		{
			stroke.setStrokeColor(stroke_value);
		}
		if (stroke_width != null)
		{
			stroke.setStrokeWidth(calculateDipSize(Float.valueOf(stroke_width)));
		}
		if (stroke_dash_array != null)
		{
			stroke.setStrokeDashArray(stringToFloatArray(stroke_dash_array));
		}
		if (stroke_opacity != null)
		{
			// Scaled from 0..1 to an alpha of 0..255 and truncated, as for polygon strokes.
			stroke.setStrokeOpacity((int)(255 * Float.valueOf(stroke_opacity)));
		}
		if (stroke_linecap != null)
		{
			// Cap and join types are passed on as the raw strings from the style.
			stroke.setStrokeCapType(stroke_linecap);
		}
		if (stroke_linejoin != null)
		{
			stroke.setStrokeJoinType(stroke_linejoin);
		}

		parser.require(XmlPullParser.END_TAG, nameSpace, "Stroke");

		return stroke;
	}

	private String readScaleMin(XmlPullParser parser) throws IOException,
	XmlPullParserException {

		// Returns the raw text, or "" when empty; readRule converts it to a float.
		parser.require(XmlPullParser.START_TAG, nameSpace,
				"MinScaleDenominator");
		String value = readText(parser);
		parser.require(XmlPullParser.END_TAG, nameSpace,
				"MinScaleDenominator");

		return value;
	}

	private String readScaleMax(XmlPullParser parser) throws IOException,
	XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace,
				"MaxScaleDenominator");
		String value = readText(parser);
		parser.require(XmlPullParser.END_TAG, nameSpace,
				"MaxScaleDenominator");

		return value;
	}

	private String readLiteralValue(XmlPullParser parser) throws IOException, XmlPullParserException {

		// Leaves the parser on the Literal's end tag, which the comparison readers and
		// readPolygonGraphicsSize rely on.
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:Literal");

		String value = readText(parser);

		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:Literal");

		return value;
	}

	private String readPropertyName(XmlPullParser parser) throws IOException, XmlPullParserException {

		// Returns the attribute name as raw text, or "" for an empty element.
		parser.require(XmlPullParser.START_TAG, nameSpace, "ogc:PropertyName");

		String name = readText(parser);

		parser.require(XmlPullParser.END_TAG, nameSpace, "ogc:PropertyName");

		return name;
	}

	private String readName(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "Name");

		String name = readText(parser);

		parser.require(XmlPullParser.END_TAG, nameSpace, "Name");

		return name;
	}

	private String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {

		parser.require(XmlPullParser.START_TAG, nameSpace, "Title");

		String title = readText(parser);

		parser.require(XmlPullParser.END_TAG, nameSpace, "Title");

		return title;
	}


	private float[] stringToFloatArray(String string) {
		float temp[] = null;
		// The split is on a single whitespace character, so "4 2" gives two values, dip-converted
		// to [8, 4] at density 2.0. Doubled or leading whitespace produces an empty token, and
		// Float.parseFloat then throws NumberFormatException.
		String split[] = string.split("[\\s]");
		int i = 0;
		temp = new float[split.length];
		for(String number : split)
		{
			temp[i++] = calculateDipSize(Float.parseFloat(number));
		}

		return temp;
	}

	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		// If the next event is text, nextTag moves to the tag after it, which is the end tag for a
		// text-only element. An empty element goes straight to its end tag and returns "". Either
		// way the parser ends on the end tag, so callers can require it. Callers start their
		// values at null, so null means the element never appeared.
		String result = "";
		// pobieramy value dla tegu
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}

		return result;
	}

	private float calculateDipSize(float size)
	{
		if (metrics != null) {
			// The DIP unit multiplies the size by the display density; for example, 3 at density
			// 2.75 gives 8.25 pixels.
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, metrics);
		} else {
			return size;
		}
	}

}

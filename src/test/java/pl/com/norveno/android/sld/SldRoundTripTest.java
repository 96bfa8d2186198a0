/*
 * Each test feeds SLD XML through SldParser into a list of Rule objects, using a
 * SourceMetaDatabaseHelper that is opened before every test and closed after it. Most tests then
 * write the rules back with SldSerializer and parse the output again, checking rule counts, filter
 * SQL, scale limits, symbolizers and label placement. Filter expressions are also run as WHERE
 * clauses on an in-memory SQLite table to show which rows they select. Other tests push
 * symbolizers and strokes through a Parcel and read them back with each class's CREATOR.
 */
package pl.com.norveno.android.sld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.util.DisplayMetrics;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.libs.mapdata.db.sync.SourceMetaDatabaseHelper;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThan;
import pl.com.norveno.android.sld.filter.PropertyIsNotEqualTo;

/** An SLD read by SldParser, written back by SldSerializer and read again; its filters select rows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SldRoundTripTest {

    /**
     * Two rules: the first joins an equality and a greater-than test under And, limits scales to
     * 1000–50000 and fills polygons; the second has no Name, tests inequality and strokes lines.
     * Later tests build variants with String.replace on the exact fill element and on "#FF0000",
     * so if those substrings change here the replace does nothing and those tests check the
     * unchanged style.
     */
    private static final String SLD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<StyledLayerDescriptor xmlns=\"http://www.opengis.net/sld\" xmlns:ogc=\"http://www.opengis.net/ogc\" version=\"1.0.0\">"
            + "<NamedLayer><Name>wydz</Name><UserStyle><Name>wydz</Name><FeatureTypeStyle>"
            + "<Rule><Name>duze</Name><Title>Duże olszyny</Title>"
            + "<ogc:Filter><ogc:And>"
            + "<ogc:PropertyIsEqualTo><ogc:PropertyName>gat</ogc:PropertyName><ogc:Literal>OL</ogc:Literal></ogc:PropertyIsEqualTo>"
            + "<ogc:PropertyIsGreaterThan><ogc:PropertyName>pow</ogc:PropertyName><ogc:Literal>5</ogc:Literal></ogc:PropertyIsGreaterThan>"
            + "</ogc:And></ogc:Filter>"
            + "<MinScaleDenominator>1000</MinScaleDenominator><MaxScaleDenominator>50000</MaxScaleDenominator>"
            + "<PolygonSymbolizer><Fill><CssParameter name=\"fill\">#00FF00</CssParameter></Fill>"
            + "<Stroke><CssParameter name=\"stroke\">#000000</CssParameter><CssParameter name=\"stroke-width\">1.0</CssParameter></Stroke>"
            + "</PolygonSymbolizer></Rule>"
            + "<Rule><Title>Inne gatunki</Title><ogc:Filter>"
            + "<ogc:PropertyIsNotEqualTo><ogc:PropertyName>gat</ogc:PropertyName><ogc:Literal>OL</ogc:Literal></ogc:PropertyIsNotEqualTo>"
            + "</ogc:Filter><LineSymbolizer><Stroke><CssParameter name=\"stroke\">#FF0000</CssParameter>"
            + "<CssParameter name=\"stroke-width\">2.0</CssParameter></Stroke></LineSymbolizer></Rule>"
            + "</FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>";

    /**
     * Both fields are set in openHelper before each test; parse passes them to the parser.
     */
    private Context context;
    private SourceMetaDatabaseHelper helper;

    @Before
    public void openHelper() {
        context = RuntimeEnvironment.getApplication();
        // The helper works on meta_sld.sqlite in the application's files directory; closeHelper
        // releases it after each test.
        helper = new SourceMetaDatabaseHelper(context, new File(context.getFilesDir(), "meta_sld.sqlite").getAbsolutePath());
    }

    @After
    public void closeHelper() {
        helper.close();
    }

    /**
     * Returns the rules the parser appends to the list it is given; the layer name "wydz" matches
     * the NamedLayer name and the SQL table used below.
     */
    private List<Rule> parse(String xml) throws Exception {
        List<Rule> rules = new ArrayList<Rule>();
        // The text is encoded as UTF-8, matching the XML declaration, so titles with Polish
        // letters such as "Duże olszyny" come back intact.
        new SldParser().parserStyle(context, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                "wydz", rules, new DisplayMetrics(), helper);
        return rules;
    }

    @Test
    public void parsedStyleIsWrittenBackWithItsRulesAndItsFiltersSelectRows() throws Exception {
        List<Rule> rules = parse(SLD);
        assertEquals(2, rules.size());
        Rule big = rules.get(0);
        assertEquals("Duże olszyny", big.getTitle());
        // Under And, both comparisons sit in one nested expression, in document order: equality
        // first, then greater-than.
        assertTrue(big.getRuleFilterExpression1().getExpressions().get(0).getBinaryComparisonOperators().get(0) instanceof PropertyIsEqualTo);
        assertTrue(big.getRuleFilterExpression1().getExpressions().get(0).getBinaryComparisonOperators().get(1) instanceof PropertyIsGreaterThan);
        // 10000 lies inside the rule's 1000–50000 scale range; 60000 is above its maximum.
        assertTrue(big.checkIfScaleFits(10000f));
        assertTrue(!big.checkIfScaleFits(60000f));
        assertEquals(1, big.getPolygonSymbolizers().size());
        // The second rule has a single comparison, so it hangs directly on the filter expression
        // rather than in a nested expression list.
        assertTrue(rules.get(1).getRuleFilterExpression1().getBinaryComparisonOperators().get(0) instanceof PropertyIsNotEqualTo);
        assertEquals(1, rules.get(1).getLineSymbolizers().size());

        String written = new SldSerializer(DisplayMetrics.DENSITY_DEFAULT).serialize("wydz", rules);
        List<Rule> again = parse(written);
        assertEquals(2, again.size());
        // The generated SQL WHERE text must be identical before and after the round trip.
        assertEquals(big.getRuleFilterExpression(), again.get(0).getRuleFilterExpression());
        assertEquals(rules.get(1).getRuleFilterExpression(), again.get(1).getRuleFilterExpression());
        assertEquals(50000f, again.get(0).getMaxScale(), 0.01f);

        // A null path gives an in-memory database, discarded on close.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE wydz (id INTEGER, gat TEXT, pow INTEGER)");
        // The rows cover each branch: OL above and below the pow limit of 5, and three other
        // species.
        db.execSQL("INSERT INTO wydz VALUES (1, 'OL', 7), (2, 'OL', 3), (3, 'SO', 9), (4, 'BRZ', 8), (5, 'DBSO', 1)");
        // First rule, gat = OL and pow > 5: row 1 (OL, 7) passes, row 2 (OL, 3) fails on pow, rows
        // 3 to 5 fail on gat.
        assertEquals("[1]", ids(db, again.get(0).getRuleFilterExpression()));
        // Second rule, gat <> OL: only rows 3, 4 and 5 qualify.
        assertEquals("[3, 4, 5]", ids(db, again.get(1).getRuleFilterExpression()));
        db.close();
    }

    /** A point symbolizer without a mark passes through a parcel, as edited rules do. */
    @Test
    public void pointWithoutMarkSurvivesParcel() {
        Parcel parcel = Parcel.obtain();
        new PointSymbolizer("ambony", 0, 1).writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts where writing began; without it createFromParcel
        // would read from the end of the written data.
        parcel.setDataPosition(0);
        // A point symbolizer built without a mark must restore with a null point style rather than
        // failing.
        assertNull(PointSymbolizer.CREATOR.createFromParcel(parcel).getPointStyle());
        parcel.recycle();
    }

    /** A label placed along its line, offset and turned by a fixed angle passes through a parcel, as edited rules do. */
    @Test
    public void lineLabelSurvivesParcel() {
        TextSymbolizer label = new TextSymbolizer("drogi", 0, 1);
        label.setLinePlacement(true);
        label.setFollowLine(true);
        label.setPerpendicularOffset(5f);
        label.setMaxDisplacement(TextSymbolizer.customMaxDisplacement);
        label.setRotationValue(30f);
        Parcel parcel = Parcel.obtain();
        label.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // restored is built before the parcel is recycled, so the assertions below only use the
        // new object.
        TextSymbolizer restored = TextSymbolizer.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(restored.isLinePlacement());
        assertTrue(restored.isFollowLine());
        assertEquals(5f, restored.getPerpendicularOffset(), 0f);
        assertEquals(TextSymbolizer.customMaxDisplacement, restored.getMaxDisplacement(), 0f);
        // The rotation must come back as a LabelRotation.FixedValue; any other rotation type makes
        // this cast throw.
        assertEquals(30f, ((LabelRotation.FixedValue) restored.getRotationType()).getValue(), 0f);
    }

    /** A pattern fill whose size is a fractional literal gets a tile of the next divisor of 256. */
    @Test
    public void patternFillWithFractionalSizeIsDrawn() throws Exception {
        List<Rule> rules = parse(SLD.replace("<Fill><CssParameter name=\"fill\">#00FF00</CssParameter></Fill>",
                "<Fill><GraphicFill><Graphic><Mark><WellKnownName>shape://slash</WellKnownName>"
                + "<Stroke><CssParameter name=\"stroke\">#000000</CssParameter></Stroke></Mark>"
                + "<Size><ogc:Literal>5.5</ogc:Literal></Size></Graphic></GraphicFill></Fill>"));
        Fill fill = rules.get(0).getPolygonSymbolizers().get(0).getFill();
        // The tile is built on its own daemon thread and joined with a 30-second limit, so a hang
        // fails the test instead of blocking the run, and a stuck thread cannot keep the JVM
        // alive.
        Thread tile = new Thread(fill::getGraphicsFillBitmap);
        tile.setDaemon(true);
        tile.start();
        tile.join(30000);
        assertFalse("pattern tile not finished", tile.isAlive());
        // 5.5 is not a divisor of 256; the divisors of 256 are the powers of two, and the next one
        // above 5.5 is 8.
        assertEquals(8, fill.getGraphicsFillBitmap().getWidth());
    }

    /** A line stroke with an empty colour passes through a parcel, as edited rules do, and is written back without one. */
    @Test
    public void strokeWithoutColorSurvivesParcelAndIsWrittenBack() throws Exception {
        // Empties the only occurrence of #FF0000, the second rule's line stroke colour.
        List<Rule> rules = parse(SLD.replace("#FF0000", ""));
        LineSymbolizer line = rules.get(1).getLineSymbolizers().get(0);
        Parcel parcel = Parcel.obtain();
        line.getStroke().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The stroke is replaced by its parcel copy, so the null colour checked below comes from
        // the restored object.
        line.setStroke(Stroke.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        assertNull(line.getStroke().getStrokeColor());
        String written = new SldSerializer(DisplayMetrics.DENSITY_DEFAULT).serialize("wydz", rules);
        // After serializing and parsing again, the reparsed stroke still has no colour.
        assertNull(parse(written).get(1).getLineSymbolizers().get(0).getStroke().getStrokeColor());
    }

    /** A point mark outside the shape list, a label priority taken from an attribute and a PropertyIsBetween do not stop the style. */
    @Test
    public void styleWithOtherMarkPriorityAndBetweenIsRead() throws Exception {
        // This style has no default SLD namespace and mixes a PropertyIsBetween into the filter, a
        // vertline mark and a label priority read from an attribute; the second rule has only a
        // title.
        List<Rule> rules = parse("<StyledLayerDescriptor xmlns:ogc=\"http://www.opengis.net/ogc\"><NamedLayer><UserStyle><FeatureTypeStyle>"
                + "<Rule><ogc:Filter><ogc:PropertyIsEqualTo><ogc:PropertyName>gat</ogc:PropertyName><ogc:Literal>OL</ogc:Literal></ogc:PropertyIsEqualTo>"
                + "<ogc:PropertyIsBetween><ogc:PropertyName>pow</ogc:PropertyName><ogc:LowerBoundary><ogc:Literal>1</ogc:Literal></ogc:LowerBoundary>"
                + "<ogc:UpperBoundary><ogc:Literal>5</ogc:Literal></ogc:UpperBoundary></ogc:PropertyIsBetween></ogc:Filter>"
                + "<PointSymbolizer><Graphic><Mark><WellKnownName>shape://vertline</WellKnownName></Mark><Size>8</Size></Graphic></PointSymbolizer>"
                + "<TextSymbolizer><Label><ogc:PropertyName>nazwa</ogc:PropertyName></Label>"
                + "<Priority><ogc:PropertyName>pow</ogc:PropertyName></Priority></TextSymbolizer></Rule>"
                + "<Rule><Title>Inne</Title></Rule></FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>");
        assertEquals(2, rules.size());
        // The expected WHERE text holds only the equality test, both sides trimmed, so the
        // PropertyIsBetween adds no clause.
        assertEquals("(trim(gat)=trim('OL'))", rules.get(0).getRuleFilterExpression());
        assertEquals(1, rules.get(0).getPointSymbolizers().size());
        assertEquals(1, rules.get(0).getTextSymbolizers().size());
    }

    /** A line label placed along the line keeps its line placement when the line styler centres it above the line and saves it. */
    @Test
    public void lineLabelKeepsLinePlacementWhenWrittenBack() throws Exception {
        // One label placed along its line with a perpendicular offset of 5.
        List<Rule> rules = parse("<StyledLayerDescriptor xmlns:ogc=\"http://www.opengis.net/ogc\"><NamedLayer><UserStyle><FeatureTypeStyle>"
                + "<Rule><Title>drogi</Title><TextSymbolizer><Label><ogc:PropertyName>nazwa</ogc:PropertyName></Label>"
                + "<LabelPlacement><LinePlacement><PerpendicularOffset>5</PerpendicularOffset></LinePlacement></LabelPlacement>"
                + "</TextSymbolizer></Rule></FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>");
        // The label anchor LayerStyleLineLayout.prepareStyledRule sets for a simple style.
        rules.get(0).getTextSymbolizers().get(0).setLabelAnchorPointY("1");
        String written = new SldSerializer(DisplayMetrics.DENSITY_DEFAULT).serialize("drogi", rules);
        // After the anchor is set, serializing and parsing again must still report line placement.
        assertTrue(parse(written).get(0).getTextSymbolizers().get(0).isLinePlacement());
    }

    /**
     * Runs the filter text as a raw WHERE clause on table wydz and returns the matching ids,
     * ordered by id so the list string, for example "[3, 4, 5]", compares reliably.
     */
    private static String ids(SQLiteDatabase db, String where) {
        List<Integer> ids = new ArrayList<Integer>();
        Cursor c = db.rawQuery("SELECT id FROM wydz WHERE " + where + " ORDER BY id", null);
        // The cursor starts before the first row, so moveToNext reads every row and an empty
        // result gives "[]".
        while (c.moveToNext()) {
            ids.add(c.getInt(0));
        }
        c.close();
        return ids.toString();
    }
}

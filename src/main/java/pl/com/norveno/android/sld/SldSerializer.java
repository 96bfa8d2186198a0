/*
 * Turns a style name and a list of Rule objects into an SLD 1.0.0 XML document returned as a
 * String, using the platform XmlSerializer writing into a StringWriter. serialize writes the fixed
 * StyledLayerDescriptor/NamedLayer/UserStyle/FeatureTypeStyle frame and hands each rule to
 * serializeRule. That method then calls the filter, symbolizer, stroke and fill writers. All of
 * them share one serializer, so each must close every tag it opens, in order. The only instance
 * state is the screen density, which getPxValue uses to scale sizes, widths, dash lengths and halo
 * radii.
 */
package pl.com.norveno.android.sld;

import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.sld.filter.BinaryComparisonOperator;
import pl.com.norveno.android.sld.filter.BinaryLogicOperator;
import pl.com.norveno.android.sld.filter.FilterExpression;
import pl.com.norveno.android.sld.filter.PropertyIsEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThan;
import pl.com.norveno.android.sld.filter.PropertyIsGreaterThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsLessThan;
import pl.com.norveno.android.sld.filter.PropertyIsLessThanOrEqualTo;
import pl.com.norveno.android.sld.filter.PropertyIsNotEqualTo;

/**
 * Służy do konwersji stylu opartego o klasy do dokumentu XML w postaci String.
 *
 */
public class SldSerializer {

	/**
	 * Written into the XML declaration only; the output goes to a StringWriter, so no bytes are
	 * encoded here.
	 */
	private static final String	DEFAULT_CHARSET	= "UTF-8";

	/**
	 * Set once in the constructor and read only by getPxValue; a value of 0 makes every scaled
	 * size Infinity or NaN.
	 */
	private final float densityDpi;

	/**
	 * 
	 * @param densityDpi
	 *            Gęstość pikseli ekranu.
	 */
	public SldSerializer( float densityDpi )
	{
		this.densityDpi = densityDpi;
	}

	/***
	 * Zwraca dokument XML na podstawie podanych reguł
	 * 
	 * @param rules
	 *            Zestaw obiektów Rule określających reguły stylu
	 * @return dokument XML zapisany jako String
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public String serialize( String styleName , List< Rule > rules )
			throws IllegalArgumentException , IllegalStateException , IOException
	{
		// A new serializer and writer are made on every call, so one SldSerializer can be reused
		// for many documents.
		XmlSerializer serializer = Xml.newSerializer( );
		StringWriter writer = new StringWriter( );
		serializer.setOutput( writer );

		// The indent feature is set after startDocument; the output must already be set before
		// either call is made.
		serializer.startDocument( DEFAULT_CHARSET , false );
		serializer.setFeature( "http://xmlpull.org/v1/doc/features.html#indent-output" , true );

		// The namespace declarations are written as ordinary attributes with a null namespace, and
		// child tags carry literal "ogc:" prefixes. The prefixes therefore resolve only through
		// these attributes on the root element.
		serializer.startTag( null , "StyledLayerDescriptor" );
		serializer.attribute( null , "xmlns" , "http://www.opengis.net/sld" );
		serializer.attribute( null , "xmlns:ogc" , "http://www.opengis.net/ogc" );
		serializer.attribute( null , "xmlns:xlink" , "http://www.w3.org/1999/xlink" );
		serializer.attribute( null , "xmlns:xsi" , "http://www.w3.org/2001/XMLSchema-instance" );
		serializer.attribute( null , "version" , "1.0.0" );
		serializer.attribute( null , "xsi:schemaLocation" ,
				"http://www.opengis.net/sld StyledLayerDescriptor.xsd" );
		// The style name is written twice, as the layer name and as the user style name.
		serializer.startTag( null , "NamedLayer" );
		serializer.startTag( null , "Name" );
		serializer.text( styleName );
		serializer.endTag( null , "Name" );
		serializer.startTag( null , "UserStyle" );
		serializer.startTag( null , "Name" );
		serializer.text( styleName );
		serializer.endTag( null , "Name" );
		serializer.startTag( null , "FeatureTypeStyle" );

		// Rules are written in list order inside a single FeatureTypeStyle; a null list throws
		// NullPointerException, while an empty list gives a valid frame with no Rule elements.
		for ( Rule rule : rules )
			this.serializeRule( serializer , rule );

		serializer.endTag( null , "FeatureTypeStyle" );
		serializer.endTag( null , "UserStyle" );
		serializer.endTag( null , "NamedLayer" );
		serializer.endTag( null , "StyledLayerDescriptor" );

		// endDocument flushes the serializer, so the writer's contents are complete only after
		// this call.
		serializer.endDocument( );

		return writer.toString( );
	}

	/**
	 * Writes one filter node recursively. An OR or AND operator wraps first the node's comparisons
	 * and then its nested expressions in ogc:Or or ogc:And. Without an operator, the node's
	 * contents are written unwrapped. Only one of its lists is used then: when the comparison list
	 * is non-null, nested expressions are ignored. A node with no operator and two null lists
	 * writes nothing.
	 */
	private void serializeFilterExpressions( XmlSerializer serializer ,
			FilterExpression filterExpression )
					throws IOException
	{
		// Within a logic element, comparisons are always emitted before the nested
		// sub-expressions, whatever order they were built in.
		if ( filterExpression.getBinaryLogicOperator( ) == BinaryLogicOperator.OR )
		{
			serializer.startTag( null , "ogc:Or" );

			if ( filterExpression.getBinaryComparisonOperators( ) != null )
			{
				for ( BinaryComparisonOperator binaryComparisonOperator : filterExpression
						.getBinaryComparisonOperators( ) )
					this.serializeBinaryComparisonOperator( serializer , binaryComparisonOperator );
			}

			if ( filterExpression.getExpressions( ) != null )
			{
				for ( FilterExpression filterExpressionSub : filterExpression.getExpressions( ) )
				{
					// Recursion depth follows the expression tree, so deeply nested trees grow the
					// call stack by one frame per level.
					this.serializeFilterExpressions( serializer , filterExpressionSub );
				}
			}

			serializer.endTag( null , "ogc:Or" );
		}

		else if ( filterExpression.getBinaryLogicOperator( ) == BinaryLogicOperator.AND )
		{
			serializer.startTag( null , "ogc:And" );

			if ( filterExpression.getBinaryComparisonOperators( ) != null )
			{
				for ( BinaryComparisonOperator binaryComparisonOperator : filterExpression
						.getBinaryComparisonOperators( ) )
					this.serializeBinaryComparisonOperator( serializer , binaryComparisonOperator );
			}
			if ( filterExpression.getExpressions( ) != null )
			{
				for ( FilterExpression filterExpressionSub : filterExpression.getExpressions( ) )
					this.serializeFilterExpressions( serializer , filterExpressionSub );
			}

			serializer.endTag( null , "ogc:And" );
		}

		else if ( filterExpression.getBinaryComparisonOperators( ) != null )
		{
			for ( BinaryComparisonOperator binaryComparisonOperator : filterExpression
					.getBinaryComparisonOperators( ) )
				this.serializeBinaryComparisonOperator( serializer , binaryComparisonOperator );
		}
		else if ( filterExpression.getExpressions( ) != null )
		{
			for ( FilterExpression filterExpressionSub : filterExpression.getExpressions( ) )
				this.serializeFilterExpressions( serializer , filterExpressionSub );

		}
	}

	/**
	 * Each comparison becomes an ogc element named after its class, with a PropertyName child and
	 * a Literal child, both written as text via String.valueOf. An operator whose class matches
	 * none of the six checks writes nothing at all, leaving no trace in the output.
	 */
	private void serializeBinaryComparisonOperator( XmlSerializer serializer ,
			BinaryComparisonOperator binaryComparisonOperator )
					throws IOException
	{
		if ( binaryComparisonOperator instanceof PropertyIsGreaterThan )
		{
			serializer.startTag( null , "ogc:PropertyIsGreaterThan" );

			serializer.startTag( null , "ogc:PropertyName" );
			// For example, a PropertyIsGreaterThan with name "population" and value 1000 gives
			// ogc:PropertyName "population" followed by ogc:Literal "1000".
			serializer.text( String.valueOf( binaryComparisonOperator.getPropertyName( ) ) );
			serializer.endTag( null , "ogc:PropertyName" );

			serializer.startTag( null , "ogc:Literal" );
			serializer.text( String.valueOf( binaryComparisonOperator.getPropertyValue( ) ) );
			serializer.endTag( null , "ogc:Literal" );

			serializer.endTag( null , "ogc:PropertyIsGreaterThan" );
		}

		else if ( binaryComparisonOperator instanceof PropertyIsGreaterThanOrEqualTo )
		{
			serializer.startTag( null , "ogc:PropertyIsGreaterThanOrEqualTo" );

			serializer.startTag( null , "ogc:PropertyName" );
			serializer.text( String.valueOf( binaryComparisonOperator.getPropertyName( ) ) );
			serializer.endTag( null , "ogc:PropertyName" );

			serializer.startTag( null , "ogc:Literal" );
			serializer.text( String.valueOf( binaryComparisonOperator.getPropertyValue( ) ) );
			serializer.endTag( null , "ogc:Literal" );

			serializer.endTag( null , "ogc:PropertyIsGreaterThanOrEqualTo" );
		}

		else if ( binaryComparisonOperator instanceof PropertyIsLessThan )
		{
			serializer.startTag( null , "ogc:PropertyIsLessThan" );

			serializer.startTag( null , "ogc:PropertyName" );
			serializer.text( String.valueOf( binaryComparisonOperator.getPropertyName( ) ) );
			serializer.endTag( null , "ogc:PropertyName" );

			serializer.startTag( null , "ogc:Literal" );
			serializer.text( String.valueOf( binaryComparisonOperator.getPropertyValue( ) ) );
			serializer.endTag( null , "ogc:Literal" );

			serializer.endTag( null , "ogc:PropertyIsLessThan" );
		}

		else if ( binaryComparisonOperator instanceof PropertyIsLessThanOrEqualTo )
		{
			serializer.startTag( null , "ogc:PropertyIsLessThanOrEqualTo" );

			serializer.startTag( null , "ogc:PropertyName" );
			serializer.text( String.valueOf( binaryComparisonOperator.getPropertyName( ) ) );
			serializer.endTag( null , "ogc:PropertyName" );

			serializer.startTag( null , "ogc:Literal" );
			serializer.text( String.valueOf( binaryComparisonOperator.getPropertyValue( ) ) );
			serializer.endTag( null , "ogc:Literal" );

			serializer.endTag( null , "ogc:PropertyIsLessThanOrEqualTo" );
		}

		else if ( binaryComparisonOperator instanceof PropertyIsNotEqualTo )
		{
			serializer.startTag( null , "ogc:PropertyIsNotEqualTo" );

			serializer.startTag( null , "ogc:PropertyName" );
			serializer.text( String.valueOf( binaryComparisonOperator.getPropertyName( ) ) );
			serializer.endTag( null , "ogc:PropertyName" );

			serializer.startTag( null , "ogc:Literal" );
			serializer.text( String.valueOf( binaryComparisonOperator.getPropertyValue( ) ) );
			serializer.endTag( null , "ogc:Literal" );

			serializer.endTag( null , "ogc:PropertyIsNotEqualTo" );
		}
		else if ( binaryComparisonOperator instanceof PropertyIsEqualTo )
		{
			serializer.startTag( null , "ogc:PropertyIsEqualTo" );

			serializer.startTag( null , "ogc:PropertyName" );
			serializer.text( String.valueOf( binaryComparisonOperator.getPropertyName( ) ) );
			serializer.endTag( null , "ogc:PropertyName" );

			serializer.startTag( null , "ogc:Literal" );
			serializer.text( String.valueOf( binaryComparisonOperator.getPropertyValue( ) ) );
			serializer.endTag( null , "ogc:Literal" );

			serializer.endTag( null , "ogc:PropertyIsEqualTo" );
		}
	}

	/**
	 * Child order is fixed: Name, Title, Filter, scale denominators, then polygon, line, point and
	 * text symbolizers. Each group of symbolizers is written in its own list's order.
	 */
	private void serializeRule( XmlSerializer serializer , Rule rule )
			throws IllegalArgumentException , IllegalStateException , IOException
	{
		serializer.startTag( null , "Rule" );

		// Name and Title are skipped when null or empty, so a rule may have neither.
		if ( !StringUtils.isNullOrEmpty( rule.getName( ) ) )
		{
			serializer.startTag( null , "Name" );
			serializer.text( rule.getName( ) );
			serializer.endTag( null , "Name" );
		}

		if ( !StringUtils.isNullOrEmpty( rule.getTitle( ) ) )
		{
			serializer.startTag( null , "Title" );
			serializer.text( rule.getTitle( ) );
			serializer.endTag( null , "Title" );
		}

		// Only getRuleFilterExpression1 is written; the filter body comes from
		// serializeFilterExpressions.
		if ( rule.getRuleFilterExpression1( ) != null )
		{
			serializer.startTag( null , "ogc:Filter" );
			this.serializeFilterExpressions( serializer , rule.getRuleFilterExpression1( ) );
			serializer.endTag( null , "ogc:Filter" );
		}

		// 0 means no lower scale limit and Float.MAX_VALUE means no upper limit. A rule holding
		// both defaults gets no scale elements and applies at every scale.
		if ( rule.getMinScale( ) != 0 )
		{
			serializer.startTag( null , "MinScaleDenominator" );
			serializer.text( String.valueOf( rule.getMinScale( ) ) );
			serializer.endTag( null , "MinScaleDenominator" );
		}
		if ( rule.getMaxScale( ) != Float.MAX_VALUE )
		{
			serializer.startTag( null , "MaxScaleDenominator" );
			serializer.text( String.valueOf( rule.getMaxScale( ) ) );
			serializer.endTag( null , "MaxScaleDenominator" );
		}

		// The symbolizer lists are read directly as fields with no null check, so each must be at
		// least an empty list.
		for ( PolygonSymbolizer polygonSymbolizer : rule.polygonSymbolizers )
			this.serializePolygonSymbolizer( serializer , polygonSymbolizer );

		for ( LineSymbolizer lineSymbolizer : rule.lineSymbolizers )
			this.serializeLineSymbolizer( serializer , lineSymbolizer );

		for ( PointSymbolizer pointSymbolizer : rule.pointSymbolizers )
			this.serializePointSymbolizer( serializer , pointSymbolizer );

		for ( TextSymbolizer textSymbolizer : rule.textSymbolizers )
			this.serializeTextSymbolizer( serializer , textSymbolizer );

		serializer.endTag( null , "Rule" );
	}

	/**
	 * Fill is written before Stroke, and either one is left out when null, so an empty
	 * PolygonSymbolizer element is possible.
	 */
	private void serializePolygonSymbolizer( XmlSerializer serializer ,
			PolygonSymbolizer polygonSymbolizer )
					throws IllegalArgumentException , IllegalStateException , IOException
	{
		serializer.startTag( null , "PolygonSymbolizer" );

		if ( polygonSymbolizer.getFill( ) != null )
			this.serializeFill( serializer , polygonSymbolizer.getFill( ) );

		if ( polygonSymbolizer.getStroke( ) != null )
			this.serializeStroke( serializer , polygonSymbolizer.getStroke( ) );

		serializer.endTag( null , "PolygonSymbolizer" );
	}

	private void serializeLineSymbolizer( XmlSerializer serializer ,
			LineSymbolizer lineSymbolizer )
					throws IllegalArgumentException , IllegalStateException , IOException
	{
		serializer.startTag( null , "LineSymbolizer" );

		if ( lineSymbolizer.getStroke( ) != null )
			this.serializeStroke( serializer , lineSymbolizer.getStroke( ) );

		serializer.endTag( null , "LineSymbolizer" );
	}

	/**
	 * Shape styles take precedence. Marks.FONT is used only when the style is not a shape. Any
	 * other style leaves an empty PointSymbolizer element, and a null point style throws
	 * NullPointerException.
	 */
	private void serializePointSymbolizer( XmlSerializer serializer ,
			PointSymbolizer pointSymbolizer )
					throws IllegalArgumentException , IllegalStateException , IOException
	{
		serializer.startTag( null , "PointSymbolizer" );

		if ( pointSymbolizer.getPointStyle( ).isShape )
			this.serializePointShape( serializer , pointSymbolizer );
		else if ( PointSymbolizer.Marks.FONT.equals( pointSymbolizer.getPointStyle( ) ) )
			this.serializePointFont( serializer , pointSymbolizer );

		serializer.endTag( null , "PointSymbolizer" );
	}

	/**
	 * Writes Label, Font, optional LabelPlacement, optional Halo, Fill and vendor options, in that
	 * order. Label colour, font size and halo radius come from the symbolizer, and the size and
	 * radius are scaled by getPxValue.
	 */
	private void serializeTextSymbolizer( XmlSerializer serializer ,
			TextSymbolizer textSymbolizer )
					throws IllegalArgumentException , IllegalStateException , IOException
	{
		serializer.startTag( null , "TextSymbolizer" );

		// LABEL

		// OGC 10.3.2 label
		serializer.startTag( null , "Label" );

		// The label content and its column list must be non-null. An empty list gives an empty
		// Label element.
		List< String > labelColums = textSymbolizer.getLabelContent( ).getLabelColumns( );
		// The CR LF CDATA section goes between columns only, never after the last one. For three
		// columns A, B and C the output is A, CRLF, B, CRLF, C.
		for ( int i = 0 ; i < labelColums.size( ) ; i++ )
		{
			serializer.startTag( null , "ogc:PropertyName" );
			serializer.text( labelColums.get( i ) );
			serializer.endTag( null , "ogc:PropertyName" );

			// CDATA([CR][LF]) między kolumnami
			if ( ( labelColums.size( ) - 1 ) != i )
				serializer.cdsect( "\r\n" );
		}

		serializer.endTag( null , "Label" );

		// FONT

		// OGC 10.3.3 Font
		serializer.startTag( null , "Font" );

		// Styl czcionki (italic lub oblique)
		if ( textSymbolizer.getLabelFontStyle( ) != null )
		{
			serializer.startTag( null , "CssParameter" );
			serializer.attribute( null , "name" , "font-style" );
			serializer.text( textSymbolizer.getLabelFontStyle( ) );

			serializer.endTag( null , "CssParameter" );
		}

		// Grubość czcionki (bold)
		if ( ( textSymbolizer.getLabelFontWeight( ) != null )
				&& !"normal".equals( textSymbolizer.getLabelFontWeight( ) ) )
		{
			serializer.startTag( null , "CssParameter" );
			serializer.attribute( null , "name" , "font-weight" );
			serializer.text( textSymbolizer.getLabelFontWeight( ) );

			serializer.endTag( null , "CssParameter" );
		}

		// Kolor czcionki (font-color)
		serializer.startTag( null , "CssParameter" );
		serializer.attribute( null , "name" , "font-color" );
		// The label colour is boxed here because getColorString takes an Integer; its alpha byte
		// is dropped.
		serializer
		.text( getColorString( Integer.valueOf( textSymbolizer.getLabelColor( ) ) ) );
		serializer.endTag( null , "CssParameter" );

		// Rozmiar (font-size)
		serializer.startTag( null , "CssParameter" );
		serializer.attribute( null , "name" , "font-size" );
		// For example, a font size of 12 at 240 dpi gives 12 / 1.5 = 8.0.
		serializer.text( String.valueOf( this.getPxValue( textSymbolizer.getLabelFontSize( ) ) ) );
		serializer.endTag( null , "CssParameter" );

		serializer.endTag( null , "Font" );

		// PLACEMENT
		if ( !textSymbolizer.isLinePlacement( ) && ( ( textSymbolizer.getLabelAnchorPointX( ) != 0 )
				|| ( textSymbolizer.getLabelAnchorPointY( ) != 0 ) ) )
		{
			serializer.startTag( null , "LabelPlacement" );
			serializer.startTag( null , "PointPlacement" );

			// anchorPoint
			serializer.startTag( null , "AnchorPoint" );
			serializer.startTag( null , "AnchorPointX" );
			serializer.text( String.valueOf( textSymbolizer.getLabelAnchorPointX( ) ) );
			serializer.endTag( null , "AnchorPointX" );

			serializer.startTag( null , "AnchorPointY" );
			serializer.text( String.valueOf( textSymbolizer.getLabelAnchorPointY( ) ) );
			serializer.endTag( null , "AnchorPointY" );
			serializer.endTag( null , "AnchorPoint" );

			serializer.endTag( null , "PointPlacement" );
			serializer.endTag( null , "LabelPlacement" );
		}
		// Line placement
		else if ( textSymbolizer.isLinePlacement( ) )
		{
			serializer.startTag( null , "LabelPlacement" );
			serializer.startTag( null , "LinePlacement" );

			// An offset of 0 is treated as unset, so the result can be an empty LinePlacement
			// element.
			if ( textSymbolizer.getPerpendicularOffset( ) != 0 )
			{
				serializer.startTag( null , "PerpendicularOffset" );
				serializer.text( String.valueOf( textSymbolizer.getPerpendicularOffset( ) ) );
				serializer.endTag( null , "PerpendicularOffset" );
			}

			serializer.endTag( null , "LinePlacement" );
			serializer.endTag( null , "LabelPlacement" );
		}

		// HALO
		// halo.radius i kolor (fill)
		if ( textSymbolizer.getLabelHaloRadius( ) != 0 )
		{
			serializer.startTag( null , "Halo" );

			serializer.startTag( null , "Radius" );
			serializer.startTag( null , "ogc:Literal" );
			serializer.text( String.valueOf( this.getPxValue( textSymbolizer.getLabelHaloRadius( ) ) ) );
			serializer.endTag( null , "ogc:Literal" );

			serializer.endTag( null , "Radius" );

			serializer.startTag( null , "Fill" );
			serializer.startTag( null , "CssParameter" );
			serializer.attribute( null , "name" , "fill" );
			serializer.text( getColorString( Integer.valueOf( textSymbolizer.getLabelHaloColor( ) ) ) );
			serializer.endTag( null , "CssParameter" );
			// OGC 8.9.2.4 Fill

			if ( textSymbolizer.getLabelHaloFillOpacity( ) != 255 )
			{
				serializer.startTag( null , "CssParameter" );
				serializer.attribute( null , "name" , "fill-opacity" );
				serializer.text( String.valueOf( textSymbolizer.getLabelHaloFillOpacity( ) / 255f ) );
				serializer.endTag( null , "CssParameter" );
			}

			serializer.endTag( null , "Fill" );
			serializer.endTag( null , "Halo" );
		}

		// FILL
		serializer.startTag( null , "Fill" );
		serializer.startTag( null , "CssParameter" );
		serializer.attribute( null , "name" , "fill" );
		serializer
		.text( getColorString( Integer.valueOf( textSymbolizer.getLabelColor( ) ) ) );
		serializer.endTag( null , "CssParameter" );
		serializer.endTag( null , "Fill" );

		// OPTIONS (VendorOption)

		// GROUP
		if ( textSymbolizer.isLabelGrouping( ) )
		{
			serializer.startTag( null , "VendorOption" );
			serializer.attribute( null , "name" , "group" );
			serializer.text( textSymbolizer.isLabelGrouping( ) ? "yes" : "no" );
			serializer.endTag( null , "VendorOption" );
		}

		// -1 marks spaceAround as unset; any other value, including negatives below -1, is
		// written.
		if ( textSymbolizer.getLabelSpaceAround( ) != -1 )
		{
			serializer.startTag( null , "VendorOption" );
			serializer.attribute( null , "name" , "spaceAround" );
			serializer.text( String.valueOf( textSymbolizer.getLabelSpaceAround( ) ) );
			serializer.endTag( null , "VendorOption" );
		}

		// Written only when true, as the text "true".
		if ( textSymbolizer.isFollowLine( ) )
		{
			serializer.startTag( null , "VendorOption" );
			serializer.attribute( null , "name" , "followLine" );
			serializer.text( String.valueOf( textSymbolizer.isFollowLine( ) ) );
			serializer.endTag( null , "VendorOption" );
		}

		// A value of 0 is still written; only negative values suppress maxDisplacement.
		if ( textSymbolizer.getMaxDisplacement( ) >= 0 )
		{
			serializer.startTag( null , "VendorOption" );
			serializer.attribute( null , "name" , "maxDisplacement" );
			serializer.text( String.valueOf( textSymbolizer.getMaxDisplacement( ) ) );
			serializer.endTag( null , "VendorOption" );
		}

		serializer.endTag( null , "TextSymbolizer" );
	}

	private void serializePointFont( XmlSerializer serializer ,
			PointSymbolizer pointSymbolizer )
					throws IllegalArgumentException , IllegalStateException , IOException
	{
		serializer.startTag( null , "Graphic" );

		serializer.startTag( null , "Mark" );

		serializer.startTag( null , "WellKnownName" );
		// ttf://<nazwa czcionki>#<numer znaku>
		String value = "ttf://" + pointSymbolizer.getPointFontName( ) + "#"
				+ String.valueOf( pointSymbolizer.getPointFontNumber( ) );
		serializer.text( value );
		serializer.endTag( null , "WellKnownName" );

		// Fill
		serializer.startTag( null , "Fill" );
		serializer.startTag( null , "CssParameter" );
		serializer.attribute( null , "name" , "fill" );
		serializer.text( this.getColorString( pointSymbolizer.getPointColor( ) ) );
		serializer.endTag( null , "CssParameter" );
		serializer.endTag( null , "Fill" );

		serializer.endTag( null , "Mark" );
		serializer.startTag( null , "Size" );
		serializer.text( String.valueOf( this.getPxValue( pointSymbolizer.getPointSize( ) ) ) );
		serializer.endTag( null , "Size" );

		serializer.endTag( null , "Graphic" );
	}

	/**
	 * Same layout as serializePointFont, except that WellKnownName comes from
	 * Marks.getNormalizedName for the point style.
	 */
	private void serializePointShape( XmlSerializer serializer , PointSymbolizer pointSymbolizer )
			throws IllegalArgumentException , IllegalStateException , IOException
	{
		// Start Graphic
		serializer.startTag( null , "Graphic" );

		serializer.startTag( null , "Mark" );

		serializer.startTag( null , "WellKnownName" );

		serializer.text( PointSymbolizer.Marks.getNormalizedName( pointSymbolizer.getPointStyle( ) ) );
		serializer.endTag( null , "WellKnownName" );

		// Fill
		serializer.startTag( null , "Fill" );
		serializer.startTag( null , "CssParameter" );
		serializer.attribute( null , "name" , "fill" );
		serializer.text( this.getColorString( pointSymbolizer.getPointColor( ) ) );
		serializer.endTag( null , "CssParameter" );
		serializer.endTag( null , "Fill" );

		serializer.endTag( null , "Mark" );
		serializer.startTag( null , "Size" );
		serializer.text( String.valueOf( this.getPxValue( pointSymbolizer.getPointSize( ) ) ) );
		serializer.endTag( null , "Size" );

		serializer.endTag( null , "Graphic" );
	}

	/**
	 * Colour and width are always written, and a null colour gives an empty stroke text. Cap,
	 * join, dash array and opacity appear only when they differ from the Stroke defaults, which
	 * keeps the output short for default strokes.
	 */
	private void serializeStroke( XmlSerializer serializer , Stroke stroke )
			throws IllegalArgumentException , IllegalStateException , IOException
	{
		serializer.startTag( null , "Stroke" );

		serializer.startTag( null , "CssParameter" );
		serializer.attribute( null , "name" , "Stroke".toLowerCase( Locale.ENGLISH ) );
		serializer.text( stroke.getStrokeColor( ) == null ? "" : this.getColorString( stroke.getStrokeColor( ) ) );
		serializer.endTag( null , "CssParameter" );

		serializer.startTag( null , "CssParameter" );
		serializer.attribute( null , "name" , "stroke-width" );
		serializer.text( String.valueOf( this.getPxValue( stroke.getStrokeWidth( ) ) ) );
		serializer.endTag( null , "CssParameter" );

		// butt, round, square
		if ( !Stroke.defaultStrokeCapType.equals( stroke.getStrokeCapType( ) ) )
		{
			serializer.startTag( null , "CssParameter" );
			serializer.attribute( null , "name" , "stroke-linecap" );
			serializer.text( String.valueOf( stroke.getStrokeCapType( ).toString( ).toLowerCase(
					Locale.ENGLISH ) ) );
			serializer.endTag( null , "CssParameter" );
		}

		// bevel, miter, round
		if ( !Stroke.defaultStrokeJoinType.equals( stroke.getStrokeJoinType( ) ) )
		{
			serializer.startTag( null , "CssParameter" );
			serializer.attribute( null , "name" , "stroke-linejoin" );
			serializer.text( String.valueOf( stroke.getStrokeJoinType( ).toString( ).toLowerCase(
					Locale.ENGLISH ) ) );
			serializer.endTag( null , "CssParameter" );
		}

		// Arrays.equals compares element by element, so an equal but separate array still counts
		// as the default. Each dash length is scaled before joining, for example {8, 4} at 320 dpi
		// becomes "4.0 2.0".
		if ( !Arrays.equals( stroke.getStrokeDashArray( ) , Stroke.defaultStrokeDashArray ) )
		{
			float[] pxArray = this.getPxArray( stroke.getStrokeDashArray( ) );
			serializer.startTag( null , "CssParameter" );
			serializer.attribute( null , "name" , "stroke-dasharray" );

			serializer.text( this.pxArrayToString( pxArray ) );

			serializer.endTag( null , "CssParameter" );
		}

		// Opacity is held as 0–255, and 255 means opaque and is left out. For example, 51 becomes
		// 0.2.
		if ( stroke.getStrokeOpacity( ) != 255 )
		{
			serializer.startTag( null , "CssParameter" );
			serializer.attribute( null , "name" , "stroke-opacity" );
			serializer.text( String.valueOf( stroke.getStrokeOpacity( ) / 255f ) );
			serializer.endTag( null , "CssParameter" );
		}

		serializer.endTag( null , "Stroke" );
	}

	/**
	 * Chooses one of three fill forms by priority: a mark fill data set first, then a bitmap fill,
	 * then a plain colour. Only the plain colour form writes fill-opacity.
	 */
	private void serializeFill( XmlSerializer serializer , Fill fillStyle )
			throws IllegalArgumentException , IllegalStateException , IOException
	{
		serializer.startTag( null , "Fill" );
		if ( fillStyle.getFillDataSet( ) != null )
		{
			serializer.startTag( null , "GraphicFill" );
			serializer.startTag( null , "Graphic" );

			// Mark
			serializer.startTag( null , "Mark" );
			serializer.startTag( null , "WellKnownName" );

			serializer.text( "shape://" + fillStyle.getFillDataSet( ).getMarkType( ) );

			serializer.endTag( null , "WellKnownName" );

			serializer.startTag( null , "Stroke" );

			serializer.startTag( null , "CssParameter" );
			serializer.attribute( null , "name" , "Stroke".toLowerCase( Locale.ENGLISH ) );
			serializer.text( this.getColorString( fillStyle.getFillDataSet( ).getMarkStrokeColor( ) ) );
			serializer.endTag( null , "CssParameter" );

			serializer.startTag( null , "CssParameter" );
			serializer.attribute( null , "name" , "stroke-width" );
			serializer.text( String.valueOf( this.getPxValue( fillStyle.getFillDataSet( )
					.getMarkStrokeWidth( ) ) ) );
			serializer.endTag( null , "CssParameter" );

			serializer.endTag( null , "Stroke" );
			serializer.endTag( null , "Mark" );

			serializer.startTag( null , "Size" );
			// In the mark branch the graphic size is scaled by getPxValue.
			serializer.text( String.valueOf( this.getPxValue( fillStyle.getGraphicsFillSize( ) ) ) );
			serializer.endTag( null , "Size" );

			serializer.endTag( null , "Graphic" );
			serializer.endTag( null , "GraphicFill" );
		}
		else if ( fillStyle.getGraphicsFillBitmap( ) != null )
		{
			serializer.startTag( null , "GraphicFill" );
			serializer.startTag( null , "Graphic" );

			serializer.startTag( null , "ExternalGraphic" );
			serializer.startTag( null , "OnlineResource" );
			// The bitmap itself is only tested for null. The file name is what ends up in
			// xlink:href, and its extension is turned into the image format by FileHelper.
			serializer.attribute( null , "xlink:href" , fillStyle.getGraphicsFillFileName( ) );
			serializer.attribute( null , "xlink:type" , "simple" );
			serializer.endTag( null , "OnlineResource" );

			serializer.startTag( null , "Format" );

			serializer.text( "image/" + FileHelper.getExtensionOfFile( new File( fillStyle
					.getGraphicsFillFileName( ) ) ) );
			serializer.endTag( null , "Format" );

			serializer.endTag( null , "ExternalGraphic" );

			serializer.startTag( null , "Size" );
			// In the bitmap branch the size is written as stored, without density scaling.
			serializer.text( String.valueOf( fillStyle.getGraphicsFillSize( ) ) );
			serializer.endTag( null , "Size" );

			serializer.endTag( null , "Graphic" );
			serializer.endTag( null , "GraphicFill" );
		}
		else
		{
			serializer.startTag( null , "CssParameter" );
			serializer.attribute( null , "name" , "Fill".toLowerCase( Locale.ENGLISH ) );
			serializer.text( this.getColorString( fillStyle.getFillColor( ) ) );
			serializer.endTag( null , "CssParameter" );

			// The same 255 sentinel as for stroke opacity; for example 191 gives about 0.7490196.
			if ( fillStyle.getFillOpacity( ) != 255 )
			{
				serializer.startTag( null , "CssParameter" );
				serializer.attribute( null , "name" , "fill-opacity" );
				serializer.text( String.valueOf( fillStyle.getFillOpacity( ) / 255f ) );
				serializer.endTag( null , "CssParameter" );
			}
		}
		serializer.endTag( null , "Fill" );
	}

	/**
	 * Keeps the low 24 bits and prints them as six upper-case hex digits, dropping the top byte.
	 * For example, 0x80FF8000 gives "#FF8000". A null argument throws NullPointerException on
	 * unboxing.
	 */
	private String getColorString( Integer rgbaColor )
	{
		return String.format( "#%06X" , Integer.valueOf( 0xFFFFFF & rgbaColor ) );
	}

	private float getPxValue( float dp )
	{
		// Divides by the density relative to 160 dpi. At 160 dpi values pass through unchanged,
		// and at 480 dpi a value of 6 becomes 2.0.
		return ( dp / ( this.densityDpi / 160f ) );
	}

	private float[] getPxArray( float[] source )
	{
		// Returns a new array of the same length; the source array is not modified.
		float[] pxArray = new float[source.length];

		for ( int i = 0 ; i < source.length ; i++ )
			pxArray[i] = this.getPxValue( source[i] );

		return pxArray;
	}

	private String pxArrayToString( float[] pxArray )
	{
		StringBuilder sb = new StringBuilder( );

		// Each value is followed by a single space, and the trailing space is removed afterwards.
		// For example, {2.0, 1.5} gives "2.0 1.5".
		for ( float f : pxArray )
			sb.append( String.valueOf( f ) ).append( " " );

		// With an empty array the builder stays empty, and deleteCharAt(-1) throws
		// StringIndexOutOfBoundsException.
		sb.deleteCharAt( sb.length( ) - 1 );

		return sb.toString( );
	}
}

/*
 * View that previews a style Rule on a sample shape: a centre point, a four-vertex line or a
 * closed four-vertex polygon, chosen by layer type. onMeasure always reports 512 by 256 and builds
 * the shape for the current type. onDraw applies every symbolizer of the matching kind. Any type
 * other than POINT or LINE, including null, takes the polygon path.
 */
package pl.com.norveno.android.libs.mlas.style.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.vividsolutions.jts.geom.Geometry;

import pl.com.norveno.android.drawing.DrawGeometry;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.PolygonSymbolizer;
import pl.com.norveno.android.sld.Rule;

public class StyleGeometryPreview extends View
{
	private Geometry geometry;
	private LayerVector.LayerVectorType layerType;
	private Rule rule;

	private static final float POINT_X_RATIO = 0.5f;
	private static final float POINT_Y_RATIO = 0.5f;
	/**
	 * Vertex positions as fractions of width and height; at 512 by 256 the line runs through (0,
	 * 204.8), (153.6, 51.2), (343.04, 179.2) and (512, 76.8).
	 */
	private static final float [] LINE_POINT_X_RATIOS = new float[] {0f, 0.3f, 0.67f, 1.0f};
	private static final float [] LINE_POINT_Y_RATIOS = new float[] {0.8f, 0.2f, 0.7f, 0.3f};
	private static final float [] POLYGON_POINT_X_RATIOS = new float[] {0.25f, 0.15f, 0.8f, 0.7f};
	private static final float [] POLYGON_POINT_Y_RATIOS = new float[] {0.1f, 0.8f, 0.95f, 0.3f};
	
	private Path previewPath;
	private PointF canvasCenter;

	/**
	 * Stays false until setPreview, so nothing is drawn before then.
	 */
	private boolean isInitialized = false;
	
    public StyleGeometryPreview(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }
    
    /**
     * Stores the values and requests a new layout and redraw, because the shape for layerType is
     * built in onMeasure.
     */
    public void setPreview(LayerVector.LayerVectorType layerType, Rule rule)
    {
		this.rule = rule;
		this.layerType = layerType;
		isInitialized = true;
		requestLayout();
		invalidate();
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Fixed size whatever the measure specs are; the shapes are laid out against these numbers
		// and not against the parent's size.
		int w = 512;
		int h = 256;
		if(LayerVector.LayerVectorType.POINT.equals(layerType))
		{
			canvasCenter = new PointF();
			canvasCenter.set(w/2f, h/2f);
		}
		else if (LayerVector.LayerVectorType.LINE.equals(layerType))
		{
			previewPath = new Path();
			// Both ratio arrays must have equal, non-zero length to form the vertex pairs.
			if(LINE_POINT_X_RATIOS.length != LINE_POINT_Y_RATIOS.length || LINE_POINT_X_RATIOS.length == 0)
				throw new IllegalStateException("Invalid preview line params");
	        previewPath.moveTo(w*LINE_POINT_X_RATIOS[0], h*LINE_POINT_Y_RATIOS[0]);

	        for (int i=1; i<LINE_POINT_X_RATIOS.length; i++) {
	        	previewPath.lineTo(w*LINE_POINT_X_RATIOS[i], h*LINE_POINT_Y_RATIOS[i]);
	        }
		}
		else
		{
			if(POLYGON_POINT_X_RATIOS.length != POLYGON_POINT_Y_RATIOS.length || POLYGON_POINT_X_RATIOS.length == 0)
				throw new IllegalStateException("Invalid preview polygon params");
			int count = POLYGON_POINT_X_RATIOS.length;
			previewPath = new Path();
	        previewPath.moveTo(w*POLYGON_POINT_X_RATIOS[0], h*POLYGON_POINT_Y_RATIOS[0]);

	        for (int i=1; i<count; i++) {
	        	previewPath.lineTo(w*POLYGON_POINT_X_RATIOS[i], h*POLYGON_POINT_Y_RATIOS[i]);
	        }
	        previewPath.close();
		}

		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A null rule draws nothing, even after setPreview.
		if(isInitialized && rule !=null )
		{
			if(LayerVector.LayerVectorType.POINT.equals(layerType))
			{
				for(PointSymbolizer pointSym :  rule.getPointSymbolizers())
				{
					// Every point symbolizer is drawn at the centre, (256, 128).
					DrawGeometry.drawPointOnCanvas(canvas, canvasCenter, pointSym);
				}
			}
			else if (LayerVector.LayerVectorType.LINE.equals(layerType))
			{
				for(LineSymbolizer lineSym : rule.getLineSymbolizers())
				{
					canvas.drawPath(previewPath, lineSym.getLineStrokePaint());
				}
			}
			else
			{
				for(PolygonSymbolizer polygonSym : rule.getPolygonSymbolizers())
				{
					// Fill is drawn before stroke so the outline sits on top; a null paint is
					// skipped.
					if(polygonSym.getPolygonFillPaint()!=null)
						canvas.drawPath(previewPath, polygonSym.getPolygonFillPaint());
					if(polygonSym.getPolygonStrokePaint()!=null)
						canvas.drawPath(previewPath, polygonSym.getPolygonStrokePaint());
				}
			}
		}
		super.onDraw(canvas);
	}
}

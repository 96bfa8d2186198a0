/*
 * Looks up map extents for a single layer, the forest data, all map data and a record selection
 * through the AMLDatabase singleton. Every lookup except the raster one passes the SRID of the map
 * CRS currently selected in AppProperties. For a layer, the type string on its Layer picks the
 * vector or raster path. Both paths call QueryHelper.getLayerData first, because the following
 * lines read getData and cast it to the matching type. A layer of any other type yields null.
 */
package pl.com.norveno.android.geo;

import java.sql.SQLException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.RecordSelectionInfo;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.properties.AppProperties;

public class LayerUtils
{
	public static MapExtent getLayerExtent(MetaDatabaseHelper databaseHelper, MapLayer mapLayer) throws SQLException
	{
		if (Layer.LayerType.VECTOR.toString().equals(mapLayer.getLayer().getType()))
		{
			// This loads the layer's data record so getData can be cast to LayerVector below.
			QueryHelper.getLayerData(databaseHelper, mapLayer.getLayer());
			
			int currentMapSrid = AppProperties.getInstance().getSelectedMapCrs();

			LayerVector layerVector = (LayerVector) mapLayer.getLayer().getData();
			// The data table name, the layer's own CRS and the current map SRID all go to the
			// database query.
			return AMLDatabase.getInstance().getLayerExtentWithMinExtent(layerVector.getDataTableName(), layerVector.getCrs(), currentMapSrid);
		}
		else if (Layer.LayerType.RASTER.toString().equals(mapLayer.getLayer().getType()))
		{
			QueryHelper.getLayerData(databaseHelper, mapLayer.getLayer());

			LayerRaster layerRaster = (LayerRaster) mapLayer.getLayer().getData();
			// The raster extent is parsed from the stored string, and no map SRID is passed on
			// this path.
			return MapExtent.fromString(layerRaster.getDataExtent());
		}

		// This is also reached when the type is null, since equals on the constant returns false
		// for null.
		return null;
	}

	public static MapExtent getForestDataExtent()
	{
		int currentMapSrid = AppProperties.getInstance().getSelectedMapCrs();
		return AMLDatabase.getInstance().getForestDataExtent(currentMapSrid);
	}	
	
	public static MapExtent getMapDataExtent(MetaDatabaseHelper databaseHelper) throws SQLException
	{
		int currentMapSrid = AppProperties.getInstance().getSelectedMapCrs();
		return AMLDatabase.getInstance().getFullExtent(databaseHelper, currentMapSrid);
	}
	
	public static MapExtent getSelectionExtent(RecordSelectionInfo selectionInfo)
	{
		// The selection's table, column, CRS and id identify the records whose extent is queried
		// in the current map SRID.
		return AMLDatabase.getInstance().
				getSelectionExtent(selectionInfo.referencedTable, selectionInfo.referencedColumn, selectionInfo.referencedCrs, selectionInfo.selectionId, AppProperties.getInstance().getSelectedMapCrs());
	}
}

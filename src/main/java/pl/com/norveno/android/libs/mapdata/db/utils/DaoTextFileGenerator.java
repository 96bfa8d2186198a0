/*
 * Builds an ORMLite configuration file by passing a fixed list of model classes to
 * OrmLiteConfigUtil.writeConfigFile. It runs as a standalone program through main, not inside the
 * app.
 */
package pl.com.norveno.android.libs.mapdata.db.utils;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServer;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeDict;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;

public class DaoTextFileGenerator extends OrmLiteConfigUtil {
    
    public static void main(String[] args) throws Exception {
        // Each model whose table mapping should appear in the generated file must be listed here.
        // A class that is left out gets no entry, so any new model class has to be added to this
        // array.
        Class<?>[] classes = new Class<?>[] { Map.class, MapLayer.class,
            Layer.class, LayerRaster.class, LayerTms.class,
            LayerWms.class, LayerWmts.class, LayerVector.class,
            LayerVectorAttribute.class, LayerVectorAttributeDict.class, Style.class,
            DefaultStyle.class, WmsServer.class, WmsServerLayer.class, WmsServerCrs.class };

        // The relative file name is handed unchanged to the library, which decides where the file
        // is written. Any exception from writing propagates out of main.
        writeConfigFile("ormlite_config.txt", classes);
    }
}

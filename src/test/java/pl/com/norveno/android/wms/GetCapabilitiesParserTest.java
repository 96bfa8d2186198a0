/*
 * Parses a fixed WMS 1.3.0 capabilities document with GetCapabilitiesParser.parseResponse and
 * checks which layers, coordinate systems, query parameter name and server name end up in the
 * returned WmsServerDTO.
 */
package pl.com.norveno.android.wms;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerCrs;
import pl.com.norveno.android.libs.mapdata.db.models.dictionaries.WmsServerLayer;

/** A WMS 1.3.0 capabilities document read into its leaf layers and coordinate systems. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GetCapabilitiesParserTest {

    /**
     * The parent layer has no Name and holds three CRSs; of its two named children, lasy adds
     * EPSG:4326 and an unparsable code.
     */
    private static final String CAPS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<WMS_Capabilities version=\"1.3.0\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
            + "<Service><Name>WMS</Name><Title>Mapy testowe</Title><Abstract>Opis</Abstract>"
            + "<OnlineResource xlink:href=\"http://127.0.0.1:8089/wms\"/></Service>"
            + "<Capability><Layer><Title>Wszystko</Title><CRS>EPSG:2180</CRS><CRS>CRS:84</CRS><CRS>EPSG:900913</CRS>"
            + "<Layer><Name>drogi</Name><Title>Drogi</Title><Abstract>Sieć dróg</Abstract></Layer>"
            + "<Layer><Name>lasy</Name><Title>Lasy</Title><CRS>EPSG:4326</CRS><CRS>bzdura</CRS></Layer>"
            + "</Layer></Capability></WMS_Capabilities>";

    @Test
    public void leafLayersAndCrsesAreRead() throws Exception {
        WmsServerDTO dto = GetCapabilitiesParser.parseResponse(CAPS.getBytes(StandardCharsets.UTF_8), "http://example/wms");

        List<String> layers = new ArrayList<String>();
        for (WmsServerLayer layer : dto.getWmsLayers()) {
            layers.add(layer.getName() + "/" + layer.getTitle());
        }
        // Only the named leaves appear, in document order; the unnamed parent Wszystko is not
        // listed.
        assertEquals("[drogi/Drogi, lasy/Lasy]", layers.toString());

        // bzdura is absent from the expected list, and EPSG:900913 is stored under code 3857.
        List<String> crses = new ArrayList<String>();
        for (WmsServerCrs crs : dto.getWmsCrses()) {
            crses.add(crs.getCrs() + "=" + crs.getCrsText());
        }
        // Sorted by code; CRS:84 and EPSG:4326 are one entry (the first seen).
        assertEquals("[2180=EPSG:2180, 3857=EPSG:900913, 4326=CRS:84]", crses.toString());
        // Version 1.3.0 names the coordinate system parameter CRS, where 1.1.1 used SRS.
        assertEquals("CRS", dto.getWmsServer().getCrsToQuery());
        // The server name comes from the Service Title, not its Name element "WMS".
        assertEquals("Mapy testowe", dto.getWmsServer().getName());
    }
}

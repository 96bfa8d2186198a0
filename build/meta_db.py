#!/usr/bin/env python3
"""Builds src/main/assets/meta_db.sqlite (the seed meta DB, schema version 8) and
src/main/res/raw/layer_styles.txt: the tables ORMLite makes for the meta models, one base map,
a TMS base layer on the tile stand-in, the predefined SILP forest layers on the base map and the
styles the code looks up by name (SILP layers, dxf_label, pom_odnowienia).
Run from the repository root: python3 build/meta_db.py"""
import os, re, sqlite3

DDL = """
CREATE TABLE android_metadata (locale TEXT);
CREATE TABLE `map` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `name` VARCHAR NOT NULL , `description` VARCHAR , `attribution` VARCHAR , `crs` INTEGER NOT NULL , `alterable` SMALLINT DEFAULT 1 NOT NULL , `order_key` INTEGER DEFAULT 0 NOT NULL );
CREATE TABLE `layer` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `type` VARCHAR NOT NULL , `name` VARCHAR NOT NULL , `alterable` SMALLINT DEFAULT 1 NOT NULL , `layer_data_id` INTEGER );
CREATE TABLE `map_layer` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `name` VARCHAR NOT NULL , `alterable` SMALLINT DEFAULT 1 NOT NULL , `visible` SMALLINT DEFAULT 1 NOT NULL , `opacity` INTEGER DEFAULT 100 NOT NULL , `order_key` INTEGER NOT NULL , `map_id` INTEGER , `style_id` INTEGER , `layer_id` INTEGER );
CREATE INDEX `map_layer_map_id_idx` ON `map_layer` ( `map_id` );
CREATE TABLE `style` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `name` VARCHAR , `sld_xml` TEXT NOT NULL );
CREATE TABLE `default_style` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `description` VARCHAR NOT NULL , `required_attribute` VARCHAR , `layer_name` VARCHAR NOT NULL , `sld_xml` TEXT NOT NULL , `name` VARCHAR NOT NULL );
CREATE TABLE `style_resource` (`name` VARCHAR NOT NULL , `type` VARCHAR NOT NULL , `data` BLOB , PRIMARY KEY (`name`) );
CREATE TABLE `layer_raster` (`crs` INTEGER NOT NULL , `db_index` INTEGER NOT NULL DEFAULT 0 , `data_table_name` VARCHAR NOT NULL , `data_extent` VARCHAR NOT NULL , `id` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `layer_tms` (`url` VARCHAR NOT NULL , `crs` INTEGER NOT NULL , `type` INTEGER NOT NULL , `zoom_min` INTEGER NOT NULL , `zoom_max` INTEGER NOT NULL , `extra_headers` TEXT , `attribution` VARCHAR , `virtual_levels` INTEGER NOT NULL DEFAULT 0 , `id` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `layer_vector` (`crs` INTEGER NOT NULL , `type` VARCHAR NOT NULL , `data_table_name` VARCHAR NOT NULL , `measure_group` VARCHAR , `editable` SMALLINT DEFAULT 0 NOT NULL , `attribution` VARCHAR , `avg_geometry_points` DOUBLE PRECISION , `avg_geometry_size` DOUBLE PRECISION , `id` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `layer_vector_attribute` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `layer_vector_id` INTEGER , `name` VARCHAR NOT NULL , `column_name` VARCHAR NOT NULL , `type` VARCHAR NOT NULL , `length` INTEGER , `order_key` INTEGER , `visible` SMALLINT DEFAULT 1 NOT NULL , `required` SMALLINT , `searchable` SMALLINT DEFAULT 0 NOT NULL );
CREATE INDEX `layer_vector_attribute_layer_vector_id_idx` ON `layer_vector_attribute` ( `layer_vector_id` );
CREATE TABLE `layer_vector_attribute_dict` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `layer_vector_attribute_id` INTEGER , `value` VARCHAR NOT NULL , `order_key` INTEGER );
CREATE INDEX `layer_vector_attribute_dict_layer_vector_attribute_id_idx` ON `layer_vector_attribute_dict` ( `layer_vector_attribute_id` );
CREATE TABLE `layer_wms` (`wms_server_id` INTEGER , `layer_list` VARCHAR NOT NULL , `crs` INTEGER NOT NULL , `id` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `layer_wmts` (`base_url` VARCHAR NOT NULL , `services` VARCHAR NOT NULL , `layer_limit_resolutions` VARCHAR NOT NULL , `crs` INTEGER NOT NULL , `type` INTEGER NOT NULL , `zoom_min` INTEGER NOT NULL , `zoom_max` INTEGER NOT NULL , `virtual_levels` INTEGER NOT NULL DEFAULT 0 , `extra_headers` TEXT , `attribution` VARCHAR , `wmts_layers` VARCHAR NOT NULL , `tile_matrix_template` VARCHAR NOT NULL , `tile_matrix_set` VARCHAR NOT NULL , `id` INTEGER PRIMARY KEY AUTOINCREMENT );
CREATE TABLE `wms_servers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `name` VARCHAR NOT NULL , `url` VARCHAR NOT NULL , `version` VARCHAR NOT NULL , `crs_to_query` VARCHAR , `abstract` VARCHAR , `attribution` VARCHAR );
CREATE TABLE `wms_server_layers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `wms_server_id` INTEGER , `name` VARCHAR NOT NULL , `title` VARCHAR , `abstract` VARCHAR );
CREATE TABLE `wms_server_crses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT , `wms_server_id` INTEGER , `crs` INTEGER NOT NULL , `crs_text` VARCHAR );
"""

# SILP layers of the forest numeric map: table, name shown, geometry kind, colour.
SILP = [
    ("nadl_pol", "Nadleśnictwo", "pol", "#1B5E20"), ("les_pol", "Leśnictwa", "pol", "#2E7D32"),
    ("oddz_pol", "Oddziały", "pol", "#388E3C"), ("wydz_pol", "Wydzielenia", "pol", "#66BB6A"),
    ("pnsw_pol", "PNSW", "pol", "#8D6E63"), ("syt_pol", "Sytuacja (poligony)", "pol", "#9E9E9E"),
    ("bud_pol", "Budynki", "pol", "#795548"), ("dzew_pol", "dzew_pol", "pol", "#A1887F"),
    ("oprz_pol", "oprz_pol", "pol", "#BCAAA4"), ("os_p_pol", "Ochrona przyrody (poligony)", "pol", "#00897B"),
    ("sied_pol", "Siedliska", "pol", "#AED581"), ("uzyt_pol", "Użytki", "pol", "#DCE775"),
    ("zreb_pol", "Zręby", "pol", "#FFB300"),
    ("ciek_lin", "Cieki", "lin", "#1E88E5"), ("kom_lin", "Drogi", "lin", "#6D4C41"),
    ("komp_lin", "komp_lin", "lin", "#5D4037"), ("uzbr_lin", "Uzbrojenie terenu", "lin", "#E53935"),
    ("tur_lin", "Szlaki turystyczne", "lin", "#D81B60"),
    ("gr_pkt", "Punkty graniczne", "pkt", "#000000"), ("low_pkt", "Urządzenia łowieckie", "pkt", "#6A1B9A"),
    ("od_pkt", "od_pkt", "pkt", "#33691E"), ("ol_pkt", "ol_pkt", "pkt", "#558B2F"),
    ("oprz_pkt", "oprz_pkt", "pkt", "#827717"), ("os_p_pkt", "Ochrona przyrody (punkty)", "pkt", "#00695C"),
    ("ow_pkt", "ow_pkt", "pkt", "#0277BD"), ("ppoz_pkt", "Punkty ppoż.", "pkt", "#D50000"),
    ("syt_pkt", "Sytuacja (punkty)", "pkt", "#616161"), ("gen_pkt", "gen_pkt", "pkt", "#424242"),
    ("inz_pkt", "inz_pkt", "pkt", "#37474F"), ("tur_pkt", "Turystyka (punkty)", "pkt", "#AD1457"),
]

# Geometry type of each kind, as the aml_import_shp_* scripts create the tables.
GEOMETRY = {"pol": "MULTIPOLYGON", "lin": "MULTILINESTRING", "pkt": "POINT"}
ATTRIBUTE = {"pol": "POLYGON", "lin": "LINESTRING", "pkt": "POINT"}

def sld(name, body):
    return ('<StyledLayerDescriptor xmlns="http://www.opengis.net/sld" xmlns:ogc="http://www.opengis.net/ogc" '
            'version="1.0.0"><NamedLayer><Name>%s</Name><UserStyle><Name>%s</Name><FeatureTypeStyle><Rule>'
            '<Title>%s</Title>%s</Rule></FeatureTypeStyle></UserStyle></NamedLayer></StyledLayerDescriptor>'
            % (name, name, name, body))

def stroke(color, width):
    return ('<Stroke><CssParameter name="stroke">%s</CssParameter>'
            '<CssParameter name="stroke-width">%s</CssParameter></Stroke>' % (color, width))

def symbolizer(kind, color):
    if kind == "pol":
        return ('<PolygonSymbolizer><Fill><CssParameter name="fill">%s</CssParameter>'
                '<CssParameter name="fill-opacity">0.3</CssParameter></Fill>%s</PolygonSymbolizer>'
                % (color, stroke(color, "1.0")))
    if kind == "lin":
        return '<LineSymbolizer>%s</LineSymbolizer>' % stroke(color, "2.0")
    return ('<PointSymbolizer><Graphic><Mark><WellKnownName>circle</WellKnownName><Fill>'
            '<CssParameter name="fill">%s</CssParameter></Fill>%s</Mark><Size>6.0</Size></Graphic>'
            '</PointSymbolizer>' % (color, stroke("#000000", "1.0")))

ODNOWIENIA = sld("pom_odnowienia",
    '<PolygonSymbolizer><Fill><GraphicFill><Graphic><Mark><WellKnownName>shape://TIMES</WellKnownName>'
    + stroke("#FF7B00", "1.0") + '</Mark><Size>10.0</Size></Graphic></GraphicFill></Fill>'
    '<Stroke><CssParameter name="stroke">#C96817</CssParameter><CssParameter name="stroke-width">0.33333334'
    '</CssParameter><CssParameter name="stroke-dasharray">10.0 10.0</CssParameter></Stroke></PolygonSymbolizer>')

DXF_LABEL = sld("dxf_label",
    '<TextSymbolizer><Label><ogc:PropertyName>label</ogc:PropertyName></Label>'
    '<Font><CssParameter name="font-size">12</CssParameter></Font>'
    '<Fill><CssParameter name="fill">#000000</CssParameter></Fill></TextSymbolizer>')

def main():
    out = "src/main/assets/meta_db.sqlite"
    if os.path.exists(out):
        os.remove(out)
    db = sqlite3.connect(out)
    db.execute("PRAGMA page_size = 1024")
    db.executescript(DDL)
    db.execute("INSERT INTO android_metadata VALUES ('pl_PL')")
    db.execute("INSERT INTO map (id, name, description, attribution, crs, alterable, order_key) VALUES "
               "(1, 'Mapa podstawowa', 'Mapa w układzie PL-1992', NULL, 2180, 1, 1)")
    # Base layer on the tile stand-in (stubs/standin), drawn for the box asked.
    db.execute("INSERT INTO layer_tms (id, url, crs, type, zoom_min, zoom_max, extra_headers, attribution, "
               "virtual_levels) VALUES (1, 'http://127.0.0.1:8089/tms/{z}/{x}/{y}.png', 3857, 1, 0, 19, 'User-Agent#mLas', "
               "'Podkład testowy', 5)")
    db.execute("INSERT INTO layer (id, type, name, alterable, layer_data_id) VALUES (1, 'TMS', 'Podkład testowy', 1, 1)")
    lines = []
    for table, title, kind, color in SILP:
        name = "silp_" + table
        xml = sld(name, symbolizer(kind, color))
        style_id = db.execute("INSERT INTO style (name, sld_xml) VALUES (?, ?)", (name, xml)).lastrowid
        # The predefined forest layer: not editable, not alterable, on the base map with its style.
        vector_id = db.execute("INSERT INTO layer_vector (crs, type, data_table_name, editable) VALUES (2180, ?, ?, 0)",
                               (GEOMETRY[kind], table)).lastrowid
        # Its attributes: the columns its aml_import_shp_* script makes; the key and the geometry hidden.
        script = open("src/main/res/raw/aml_import_shp_%s.sql" % table, encoding="utf-8").read()
        cols = re.search(r"CREATE TABLE IF NOT EXISTS %s \((.*)\);" % table, script).group(1).split(", ")
        cols = [c.split(" ")[:2] for c in cols] + [["Geometry", ATTRIBUTE[kind]]]
        for order, (col, typ) in enumerate(cols, 1):
            db.execute("INSERT INTO layer_vector_attribute (layer_vector_id, name, column_name, type, order_key, "
                       "visible, searchable) VALUES (?, ?, ?, ?, ?, ?, 0)", (vector_id, col, col,
                       {"TEXT": "STRING"}.get(typ, typ), order, int(col not in ("PK_UID", "Geometry"))))
        layer_id = db.execute("INSERT INTO layer (type, name, alterable, layer_data_id) VALUES ('VECTOR', ?, 0, ?)",
                              (title, vector_id)).lastrowid
        db.execute("INSERT INTO map_layer (name, alterable, visible, opacity, order_key, map_id, style_id, layer_id) "
                   "VALUES (?, 0, 1, 100, ?, 1, ?, ?)", (title, len(lines) + 1, style_id, layer_id))
        db.execute("INSERT INTO default_style (description, required_attribute, layer_name, sld_xml, name) "
                   "VALUES (?, NULL, ?, ?, ?)", (title, table, xml, name))
        lines.append("%s;%s;%s" % (table, title, name))
    db.execute("INSERT INTO default_style (description, required_attribute, layer_name, sld_xml, name) "
               "VALUES ('Etykiety DXF', 'label', 'dxf', ?, 'dxf_label')", (DXF_LABEL,))
    db.execute("INSERT INTO default_style (description, required_attribute, layer_name, sld_xml, name) "
               "VALUES ('Odnowienia', NULL, 'odnowienia', ?, 'pom_odnowienia')", (ODNOWIENIA,))
    db.execute("PRAGMA user_version = 8")
    db.commit()
    db.execute("VACUUM")
    db.close()
    with open("src/main/res/raw/layer_styles.txt", "w", encoding="utf-8") as f:
        f.write("\n".join(lines) + "\n")

if __name__ == "__main__":
    main()

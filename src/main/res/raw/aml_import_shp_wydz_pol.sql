-- Imports the shapefile ${path}/wydz_pol.shp (SILP export, CP1250, EPSG:2180) into the table wydz_pol.
CREATE VIRTUAL TABLE wydz_pol_t USING VirtualShape('${path}/wydz_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS wydz_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, adr_les TEXT, id_adres INTEGER, map_tsl TEXT, map_spec TEXT);
SELECT AddGeometryColumn('wydz_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'wydz_pol');
SELECT CreateSpatialIndex('wydz_pol', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'wydz_pol' AND spatial_index_enabled = 1);

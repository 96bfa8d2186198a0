-- Imports the shapefile ${path}/bud_pol.shp (SILP export, CP1250, EPSG:2180) into the table bud_pol.
CREATE VIRTUAL TABLE bud_pol_t USING VirtualShape('${path}/bud_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS bud_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('bud_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'bud_pol');
SELECT CreateSpatialIndex('bud_pol', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'bud_pol' AND spatial_index_enabled = 1);
INSERT INTO bud_pol (Geometry) SELECT CastToMulti(Geometry) FROM bud_pol_t;
DROP TABLE bud_pol_t;

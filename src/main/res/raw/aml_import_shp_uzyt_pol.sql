-- Imports the shapefile ${path}/uzyt_pol.shp (SILP export, CP1250, EPSG:2180) into the table uzyt_pol.
CREATE VIRTUAL TABLE uzyt_pol_t USING VirtualShape('${path}/uzyt_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS uzyt_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('uzyt_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'uzyt_pol');
SELECT CreateSpatialIndex('uzyt_pol', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'uzyt_pol' AND spatial_index_enabled = 1);
INSERT INTO uzyt_pol (Geometry) SELECT CastToMulti(Geometry) FROM uzyt_pol_t;
DROP TABLE uzyt_pol_t;

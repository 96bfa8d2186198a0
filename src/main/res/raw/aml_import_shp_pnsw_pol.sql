-- Imports the shapefile ${path}/pnsw_pol.shp (SILP export, CP1250, EPSG:2180) into the table pnsw_pol.
CREATE VIRTUAL TABLE pnsw_pol_t USING VirtualShape('${path}/pnsw_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS pnsw_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('pnsw_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'pnsw_pol');
SELECT CreateSpatialIndex('pnsw_pol', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'pnsw_pol' AND spatial_index_enabled = 1);
INSERT INTO pnsw_pol (Geometry) SELECT CastToMulti(Geometry) FROM pnsw_pol_t;
DROP TABLE pnsw_pol_t;

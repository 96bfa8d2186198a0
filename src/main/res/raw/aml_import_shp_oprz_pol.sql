-- Imports the shapefile ${path}/oprz_pol.shp (SILP export, CP1250, EPSG:2180) into the table oprz_pol.
CREATE VIRTUAL TABLE oprz_pol_t USING VirtualShape('${path}/oprz_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS oprz_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('oprz_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'oprz_pol');
SELECT CreateSpatialIndex('oprz_pol', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'oprz_pol' AND spatial_index_enabled = 1);
INSERT INTO oprz_pol (Geometry) SELECT CastToMulti(Geometry) FROM oprz_pol_t;
DROP TABLE oprz_pol_t;

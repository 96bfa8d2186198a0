-- Imports the shapefile ${path}/uzbr_lin.shp (SILP export, CP1250, EPSG:2180) into the table uzbr_lin.
CREATE VIRTUAL TABLE uzbr_lin_t USING VirtualShape('${path}/uzbr_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS uzbr_lin (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('uzbr_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'uzbr_lin');
SELECT CreateSpatialIndex('uzbr_lin', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'uzbr_lin' AND spatial_index_enabled = 1);
INSERT INTO uzbr_lin (Geometry) SELECT CastToMulti(Geometry) FROM uzbr_lin_t;
DROP TABLE uzbr_lin_t;

-- Imports the shapefile ${path}/ciek_lin.shp (SILP export, CP1250, EPSG:2180) into the table ciek_lin.
CREATE VIRTUAL TABLE ciek_lin_t USING VirtualShape('${path}/ciek_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS ciek_lin (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('ciek_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ciek_lin');
SELECT CreateSpatialIndex('ciek_lin', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ciek_lin' AND spatial_index_enabled = 1);
INSERT INTO ciek_lin (Geometry) SELECT CastToMulti(Geometry) FROM ciek_lin_t;
DROP TABLE ciek_lin_t;

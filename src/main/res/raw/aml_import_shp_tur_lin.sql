-- Imports the shapefile ${path}/tur_lin.shp (SILP export, CP1250, EPSG:2180) into the table tur_lin.
CREATE VIRTUAL TABLE tur_lin_t USING VirtualShape('${path}/tur_lin', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS tur_lin (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('tur_lin', 'Geometry', 2180, 'MULTILINESTRING', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'tur_lin');
SELECT CreateSpatialIndex('tur_lin', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'tur_lin' AND spatial_index_enabled = 1);
INSERT INTO tur_lin (Geometry) SELECT CastToMulti(Geometry) FROM tur_lin_t;
DROP TABLE tur_lin_t;

-- Imports the shapefile ${path}/tur_pkt.shp (SILP export, CP1250, EPSG:2180) into the table tur_pkt.
CREATE VIRTUAL TABLE tur_pkt_t USING VirtualShape('${path}/tur_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS tur_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('tur_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'tur_pkt');
SELECT CreateSpatialIndex('tur_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'tur_pkt' AND spatial_index_enabled = 1);
INSERT INTO tur_pkt (Geometry) SELECT Geometry FROM tur_pkt_t;
DROP TABLE tur_pkt_t;

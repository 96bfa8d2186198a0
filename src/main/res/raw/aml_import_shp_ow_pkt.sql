-- Imports the shapefile ${path}/ow_pkt.shp (SILP export, CP1250, EPSG:2180) into the table ow_pkt.
CREATE VIRTUAL TABLE ow_pkt_t USING VirtualShape('${path}/ow_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS ow_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('ow_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ow_pkt');
SELECT CreateSpatialIndex('ow_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ow_pkt' AND spatial_index_enabled = 1);
INSERT INTO ow_pkt (Geometry) SELECT Geometry FROM ow_pkt_t;
DROP TABLE ow_pkt_t;

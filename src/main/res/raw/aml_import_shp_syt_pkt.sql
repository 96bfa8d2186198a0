-- Imports the shapefile ${path}/syt_pkt.shp (SILP export, CP1250, EPSG:2180) into the table syt_pkt.
CREATE VIRTUAL TABLE syt_pkt_t USING VirtualShape('${path}/syt_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS syt_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('syt_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'syt_pkt');
SELECT CreateSpatialIndex('syt_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'syt_pkt' AND spatial_index_enabled = 1);
INSERT INTO syt_pkt (Geometry) SELECT Geometry FROM syt_pkt_t;
DROP TABLE syt_pkt_t;

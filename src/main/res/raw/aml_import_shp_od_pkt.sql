-- Imports the shapefile ${path}/od_pkt.shp (SILP export, CP1250, EPSG:2180) into the table od_pkt.
CREATE VIRTUAL TABLE od_pkt_t USING VirtualShape('${path}/od_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS od_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('od_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'od_pkt');
SELECT CreateSpatialIndex('od_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'od_pkt' AND spatial_index_enabled = 1);
INSERT INTO od_pkt (Geometry) SELECT Geometry FROM od_pkt_t;
DROP TABLE od_pkt_t;

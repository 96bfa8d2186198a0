-- Imports the shapefile ${path}/os_p_pkt.shp (SILP export, CP1250, EPSG:2180) into the table os_p_pkt.
CREATE VIRTUAL TABLE os_p_pkt_t USING VirtualShape('${path}/os_p_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS os_p_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('os_p_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'os_p_pkt');
SELECT CreateSpatialIndex('os_p_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'os_p_pkt' AND spatial_index_enabled = 1);
INSERT INTO os_p_pkt (Geometry) SELECT Geometry FROM os_p_pkt_t;
DROP TABLE os_p_pkt_t;

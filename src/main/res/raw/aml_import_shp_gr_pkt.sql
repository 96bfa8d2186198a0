-- Imports the shapefile ${path}/gr_pkt.shp (SILP export, CP1250, EPSG:2180) into the table gr_pkt.
CREATE VIRTUAL TABLE gr_pkt_t USING VirtualShape('${path}/gr_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS gr_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('gr_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'gr_pkt');
SELECT CreateSpatialIndex('gr_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'gr_pkt' AND spatial_index_enabled = 1);
INSERT INTO gr_pkt (Geometry) SELECT Geometry FROM gr_pkt_t;
DROP TABLE gr_pkt_t;

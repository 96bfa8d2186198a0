-- Imports the shapefile ${path}/gen_pkt.shp (SILP export, CP1250, EPSG:2180) into the table gen_pkt.
CREATE VIRTUAL TABLE gen_pkt_t USING VirtualShape('${path}/gen_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS gen_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('gen_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'gen_pkt');
SELECT CreateSpatialIndex('gen_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'gen_pkt' AND spatial_index_enabled = 1);
INSERT INTO gen_pkt (Geometry) SELECT Geometry FROM gen_pkt_t;
DROP TABLE gen_pkt_t;

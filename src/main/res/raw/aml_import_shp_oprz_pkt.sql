-- Imports the shapefile ${path}/oprz_pkt.shp (SILP export, CP1250, EPSG:2180) into the table oprz_pkt.
CREATE VIRTUAL TABLE oprz_pkt_t USING VirtualShape('${path}/oprz_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS oprz_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('oprz_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'oprz_pkt');
SELECT CreateSpatialIndex('oprz_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'oprz_pkt' AND spatial_index_enabled = 1);
INSERT INTO oprz_pkt (Geometry) SELECT Geometry FROM oprz_pkt_t;
DROP TABLE oprz_pkt_t;

-- Imports the shapefile ${path}/ppoz_pkt.shp (SILP export, CP1250, EPSG:2180) into the table ppoz_pkt.
CREATE VIRTUAL TABLE ppoz_pkt_t USING VirtualShape('${path}/ppoz_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS ppoz_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('ppoz_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ppoz_pkt');
SELECT CreateSpatialIndex('ppoz_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'ppoz_pkt' AND spatial_index_enabled = 1);
INSERT INTO ppoz_pkt (Geometry) SELECT Geometry FROM ppoz_pkt_t;
DROP TABLE ppoz_pkt_t;

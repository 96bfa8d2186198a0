-- Imports the shapefile ${path}/inz_pkt.shp (SILP export, CP1250, EPSG:2180) into the table inz_pkt.
CREATE VIRTUAL TABLE inz_pkt_t USING VirtualShape('${path}/inz_pkt', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS inz_pkt (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('inz_pkt', 'Geometry', 2180, 'POINT', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'inz_pkt');
SELECT CreateSpatialIndex('inz_pkt', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'inz_pkt' AND spatial_index_enabled = 1);
INSERT INTO inz_pkt (Geometry) SELECT Geometry FROM inz_pkt_t;
DROP TABLE inz_pkt_t;

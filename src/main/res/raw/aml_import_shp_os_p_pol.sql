-- Imports the shapefile ${path}/os_p_pol.shp (SILP export, CP1250, EPSG:2180) into the table os_p_pol.
CREATE VIRTUAL TABLE os_p_pol_t USING VirtualShape('${path}/os_p_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS os_p_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT);
SELECT AddGeometryColumn('os_p_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'os_p_pol');
SELECT CreateSpatialIndex('os_p_pol', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'os_p_pol' AND spatial_index_enabled = 1);
INSERT INTO os_p_pol (Geometry) SELECT CastToMulti(Geometry) FROM os_p_pol_t;
DROP TABLE os_p_pol_t;

-- Imports the shapefile ${path}/les_pol.shp (SILP export, CP1250, EPSG:2180) into the table les_pol.
CREATE VIRTUAL TABLE les_pol_t USING VirtualShape('${path}/les_pol', 'CP1250', 2180);
CREATE TABLE IF NOT EXISTS les_pol (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, adr_les TEXT, nzw_les TEXT, id_adres INTEGER);
SELECT AddGeometryColumn('les_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'les_pol');
SELECT CreateSpatialIndex('les_pol', 'Geometry') WHERE NOT EXISTS (SELECT 1 FROM geometry_columns WHERE f_table_name = 'les_pol' AND spatial_index_enabled = 1);
INSERT INTO les_pol (adr_les, nzw_les, id_adres, Geometry) SELECT adr_les, nzw_les, id_adres, CastToMulti(Geometry) FROM les_pol_t;
DROP TABLE les_pol_t;

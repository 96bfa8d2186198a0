-- Subareas from a shapefile without the map description columns.
INSERT INTO wydz_pol (adr_les, id_adres, Geometry) SELECT adr_les, id_adres, CastToMulti(Geometry) FROM wydz_pol_t;
DROP TABLE wydz_pol_t;

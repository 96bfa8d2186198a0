-- Subareas with the map description columns of the shapefile.
INSERT INTO wydz_pol (adr_les, id_adres, map_tsl, map_spec, Geometry) SELECT adr_les, id_adres, map_tsl, map_spec, CastToMulti(Geometry) FROM wydz_pol_t;
DROP TABLE wydz_pol_t;

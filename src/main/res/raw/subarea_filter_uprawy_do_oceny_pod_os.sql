-- Young stands under shelter to assess in year ${date}: renewals carried out in the five years
-- before, in subareas that keep an older storey (species over 20 years).
SELECT DISTINCT f_arodes.arodes_int_num FROM f_arodes JOIN f_object_measures ON f_object_measures.object_ref=f_arodes.arodes_int_num
WHERE f_arodes.arodes_typ_cd='WYDZIEL' AND f_object_measures.measure_done_fl='T' AND f_object_measures.measure_cd LIKE 'ODN%'
AND f_object_measures.plan_year BETWEEN ${date}-5 AND ${date}-1
AND EXISTS (SELECT 1 FROM f_storey_species WHERE f_storey_species.arodes_int_num=f_arodes.arodes_int_num AND f_storey_species.species_age>20)

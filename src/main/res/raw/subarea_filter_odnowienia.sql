-- Renewals planned for year $ (measure codes ODN...).
SELECT DISTINCT f_arodes.arodes_int_num FROM f_arodes JOIN f_object_measures ON f_object_measures.object_ref=f_arodes.arodes_int_num
WHERE f_arodes.arodes_typ_cd='WYDZIEL' AND f_object_measures.plan_year=$ AND (f_object_measures.measure_cd LIKE 'ODN%')

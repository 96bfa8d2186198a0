-- Subareas with neither a cutting cue nor a planned measure.
SELECT f_arodes.arodes_int_num FROM f_arodes WHERE f_arodes.arodes_typ_cd='WYDZIEL'
AND NOT EXISTS (SELECT 1 FROM f_arod_cue WHERE f_arod_cue.arodes_int_num=f_arodes.arodes_int_num)
AND NOT EXISTS (SELECT 1 FROM f_object_measures WHERE f_object_measures.object_ref=f_arodes.arodes_int_num)

SELECT f_range_adress FROM ${dbAlias}.f_forest_range WHERE f_range_adress IN (SELECT f_range_adress FROM main.f_forest_range) LIMIT 1;

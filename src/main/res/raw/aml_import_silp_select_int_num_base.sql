SELECT 10000000000*((SUBSTR(adress_forest,1,2)*100)+SUBSTR(adress_forest,4,2)) AS int_num_base FROM ${dbAlias}.f_arodes GROUP BY int_num_base ORDER BY count(*) DESC LIMIT 1;

-- Subareas with wood lying in stock for more than $ months.
SELECT DISTINCT c_wood_head.arodes_int_num FROM c_wood_head JOIN c_wood_pos ON c_wood_pos.stock_nr=c_wood_head.stock_nr
WHERE c_wood_pos.stock_qty>0 AND c_wood_head.wood_dat < date('now', '-$ months')

-- Podkład kaflowy (TMS/XYZ) z zastępczego serwera kafli na tej maszynie (stubs/standin).
INSERT INTO layer_tms (id, url, crs, type, zoom_min, zoom_max, extra_headers, attribution, virtual_levels) VALUES (1, 'http://127.0.0.1:8089/tms/{z}/{x}/{y}.png', 3857, 1, 0, 19, 'User-Agent#mLas', 'Podkład testowy', 5);
INSERT INTO layer (type, name, alterable, layer_data_id) VALUES ('TMS', 'Podkład testowy', 1, 1);

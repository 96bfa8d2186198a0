-- Podkłady kaflowe bez poziomów wirtualnych dostają 5 (powiększanie kafli ponad zoom_max).
UPDATE layer_tms SET virtual_levels = 5 WHERE virtual_levels = 0;
UPDATE layer_wmts SET virtual_levels = 5 WHERE virtual_levels = 0;

-- Adresy serwerów WMS bez części zapytania dostają '?', do którego dokleja się parametry GetMap.
UPDATE wms_servers SET url = url || '?' WHERE url NOT LIKE '%?%';

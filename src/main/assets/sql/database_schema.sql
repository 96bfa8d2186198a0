-- Tables of a new data database (vectors.sqlite), run after InitSpatialMetadata; one statement per line.
CREATE TABLE IF NOT EXISTS images (image_id INTEGER PRIMARY KEY AUTOINCREMENT, layer TEXT, geometry_guid TEXT, description TEXT, image BLOB, thumbnail BLOB);
CREATE INDEX IF NOT EXISTS images_layer_guid ON images (layer, geometry_guid);
CREATE TABLE IF NOT EXISTS mlas_goto_point (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, create_timestamp TEXT, visible INTEGER, object_number INTEGER);
SELECT AddGeometryColumn('mlas_goto_point', 'Geometry', 4326, 'POINT', 'XY');
SELECT CreateSpatialIndex('mlas_goto_point', 'Geometry');
CREATE TABLE IF NOT EXISTS mlas_goto_line (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, create_timestamp TEXT, visible INTEGER, object_number INTEGER);
SELECT AddGeometryColumn('mlas_goto_line', 'Geometry', 4326, 'MULTILINESTRING', 'XY');
SELECT CreateSpatialIndex('mlas_goto_line', 'Geometry');
CREATE TABLE IF NOT EXISTS mlas_goto_polygon (PK_UID INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, create_timestamp TEXT, visible INTEGER, object_number INTEGER);
SELECT AddGeometryColumn('mlas_goto_polygon', 'Geometry', 4326, 'MULTIPOLYGON', 'XY');
SELECT CreateSpatialIndex('mlas_goto_polygon', 'Geometry');
CREATE TABLE IF NOT EXISTS mlas_goto_config (selected_goto_object_id INTEGER, type TEXT);
INSERT INTO mlas_goto_config (selected_goto_object_id, type) VALUES (NULL, NULL);
CREATE TABLE IF NOT EXISTS mlas_selection (selection_id INTEGER PRIMARY KEY AUTOINCREMENT, referenced_table TEXT, referenced_column TEXT, referenced_crs INTEGER, selection_timestamp TEXT, description TEXT, search_type TEXT, search_filters TEXT);
CREATE TABLE IF NOT EXISTS mlas_selection_integer_item (selection_id INTEGER NOT NULL, referenced_id INTEGER NOT NULL, PRIMARY KEY (selection_id, referenced_id));

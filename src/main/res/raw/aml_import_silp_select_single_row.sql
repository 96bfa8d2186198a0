SELECT * FROM ${dbAlias}.${tableName} LIMIT 1;

SELECT 1 FROM ${dbAlias}.${tableName} LIMIT 1;

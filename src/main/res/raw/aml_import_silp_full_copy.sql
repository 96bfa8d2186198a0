INSERT INTO ${tableName} (${insertColumnList}) SELECT ${insertColumnList} FROM ${dbAlias}.${tableName};

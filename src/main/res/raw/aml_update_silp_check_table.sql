SELECT ${columnMin}, ${columnMax} FROM ${dbAlias}.${tableName};

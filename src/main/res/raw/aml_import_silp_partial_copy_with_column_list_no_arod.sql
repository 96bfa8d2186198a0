INSERT INTO ${tableName} (${insertColumnsString}) SELECT ${selectColumnsString} FROM ${dbAlias}.${tableName} WHERE ${commonField} IN (SELECT ${commonField} FROM ${dbAlias}.${basedOn});

/*
 * Holds one information_schema.columns row, with the column name already lowercased.
 */
package com.pelralio.suite.store.migration.schema;

public record TableColumnMeta(
        String columnName,
        String dataType,
        String isNullable,
        String columnDefault) {}

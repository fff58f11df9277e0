/*
 * Size of each chart time bucket: hour, day or month.
 */
package com.pelralio.suite.store.admin.dto;

public enum AdminSeriesBucket {
    HOUR,
    DAY,
    MONTH
}

/*
 * States of an update download job, saved by name in its status column.
 */
package com.pelralio.suite.store.models;

public enum UpdateDownloadJobStatus {
    QUEUED,
    DOWNLOADING,
    COMPLETED,
    FAILED
}

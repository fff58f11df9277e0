package com.pelralio.suite.store.services.storage;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Bound from "file.*": {@code file.upload-dir} is the root under which uploaded files are kept. */
@Data
@ConfigurationProperties(prefix = "file")
public class FileStorageProperties {

    /**
     * Both storage classes turn this into an absolute, normalized path before using it.
     */
    private String uploadDir;
}

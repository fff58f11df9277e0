package com.pelralio.suite.store.services.storage;

import java.nio.file.Path;

/** A stored release file: its absolute path and the bare file name used in its public link. */
public record StoredUpdateArtifact(Path absolutePath, String fileName) {
}

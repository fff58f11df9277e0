package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * État de progression d'un upload chunké — sert à la reprise après coupure
 * (l'utilisateur relance l'upload et connaît l'octet de départ).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ChunkedUploadStatusResponse {

  /**
   * Identifier returned at init; pass it back to resume the same upload.
   */
  private String uploadId;
  private long bytesReceived;
  private long fileSize;
  /**
   * nextChunkIndex ranges from 0 to totalChunks, reaching totalChunks once every chunk is
   * received.
   */
  private int totalChunks;
  /** Index du prochain chunk attendu — l'octet de départ est {@code bytesReceived}. */
  private int nextChunkIndex;
}

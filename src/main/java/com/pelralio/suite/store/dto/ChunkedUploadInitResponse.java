package com.pelralio.suite.store.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ChunkedUploadInitResponse {

  private String uploadId;
  /**
   * Chunk size in bytes; the client splits the file into totalChunks pieces of this size.
   */
  private int chunkSize;
  private long bytesReceived;
  private long fileSize;
  private int totalChunks;
  /**
   * true si l'upload existe déjà (reprise) : le client doit reprendre à l'octet
   * {@code bytesReceived}.
   */
  private boolean resumed;
}

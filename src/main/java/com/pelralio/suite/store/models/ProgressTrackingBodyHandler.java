/*
 * Streams an HTTP response body straight into a file and reports download progress as a whole
 * percentage. When the response headers arrive, the handler works out the expected full size and
 * builds a subscriber that the HTTP client then drives. onSubscribe opens the file and requests
 * all data, onNext writes each buffer and reports progress, and onComplete or onError closes the
 * file and settles the future returned by getBody. For a resumed download, the bytes already on
 * disk count toward both the size and the progress.
 */
package com.pelralio.suite.store.models;

import java.io.IOException;
import java.io.OutputStream;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;
import java.util.function.Consumer;

/**
 * Custom BodyHandler that writes directly to a file and reports download progress.
 * 
 * Supports resume by:
 * - Opening the output stream in APPEND mode when options include APPEND
 * - Adding the existing file size to the Content-Length for correct percentage
 */
public class ProgressTrackingBodyHandler implements HttpResponse.BodyHandler<Path> {

    private final Path destination;
    private final OpenOption[] openOptions;
    /**
     * Expected full size in bytes; zero or less means unknown, so the size is taken from the
     * response headers instead.
     */
    private final long totalSize;
    /**
     * Bytes already in the destination file; the count starts from this value so that a resumed
     * download's percentage covers the whole file.
     */
    private final long alreadyDownloaded;
    private final Consumer<Integer> onProgress; // called with percentage 0-100

    public ProgressTrackingBodyHandler(Path destination, OpenOption[] openOptions,
                                        long totalSize, long alreadyDownloaded,
                                        Consumer<Integer> onProgress) {
        this.destination = destination;
        this.openOptions = openOptions;
        this.totalSize = totalSize;
        this.alreadyDownloaded = alreadyDownloaded;
        this.onProgress = onProgress;
    }

    @Override
    public HttpResponse.BodySubscriber<Path> apply(HttpResponse.ResponseInfo responseInfo) {
        // Yields -1 when the header is absent.
        long contentLength = responseInfo.headers().firstValueAsLong("Content-Length").orElse(-1);
        // Prefer the known total size; otherwise use already downloaded + Content-Length
        // from this response (for resume)
        long fullSize;
        // For example, 4000 bytes on disk and a Content-Length of 6000 give fullSize 10000; with
        // neither size known, fullSize is -1 and no progress is ever reported.
        if (totalSize > 0) {
            fullSize = totalSize;
        } else if (contentLength > 0) {
            fullSize = alreadyDownloaded + contentLength;
        } else {
            fullSize = -1;
        }
        
        return new ProgressTrackingSubscriber(destination, openOptions, fullSize, alreadyDownloaded, onProgress);
    }

    private static class ProgressTrackingSubscriber implements HttpResponse.BodySubscriber<Path> {
        private final Path destination;
        private final OpenOption[] openOptions;
        private final long totalSize;
        private final Consumer<Integer> onProgress;
        /**
         * Completed with the path by onComplete, or exceptionally on any failure; the client
         * obtains the response body from this future.
         */
        private final CompletableFuture<Path> future = new CompletableFuture<>();
        
        private Flow.Subscription subscription;
        private OutputStream outputStream;
        private long receivedBytes;
        /**
         * Starts at -1 so that the first computed percentage, even 0, is reported.
         */
        private int lastReportedPercent = -1;

        ProgressTrackingSubscriber(Path destination, OpenOption[] openOptions,
                                    long totalSize, long alreadyDownloaded,
                                    Consumer<Integer> onProgress) {
            this.destination = destination;
            this.openOptions = openOptions;
            this.totalSize = totalSize;
            this.receivedBytes = alreadyDownloaded; // start from existing file size
            this.onProgress = onProgress;
        }

        @Override
        public CompletionStage<Path> getBody() { return future; }

        @Override
        public void onSubscribe(Flow.Subscription subscription) {
            this.subscription = subscription;
            try {
                // Open for append if APPEND option is present, otherwise overwrite
                this.outputStream = Files.newOutputStream(destination, openOptions);
                // Requesting Long.MAX_VALUE lifts backpressure, so the publisher may push every
                // chunk without further requests.
                subscription.request(Long.MAX_VALUE);
            } catch (IOException e) {
                future.completeExceptionally(e);
                subscription.cancel();
            }
        }

        @Override
        public void onNext(List<ByteBuffer> buffers) {
            try {
                for (ByteBuffer buffer : buffers) {
                    // Copies the buffer's remaining bytes into an array, because OutputStream
                    // writes arrays rather than ByteBuffers.
                    byte[] bytes = new byte[buffer.remaining()];
                    buffer.get(bytes);
                    outputStream.write(bytes);
                    receivedBytes += bytes.length;

                    // Report progress (percentage 0-100)
                    if (totalSize > 0) {
                        // Multiplying before dividing keeps integer precision: 2500 of 10000 bytes
                        // gives 250000 / 10000 = 25.
                        int percent = (int) ((receivedBytes * 100) / totalSize);
                        // Reports only when the whole percentage changes, so many small chunks
                        // within one percent trigger a single callback.
                        if (percent != lastReportedPercent) {
                            lastReportedPercent = percent;
                            onProgress.accept(percent);
                        }
                    }
                }
            } catch (IOException e) {
                // A write failure fails the body future and stops further deliveries.
                future.completeExceptionally(e);
                subscription.cancel();
            }
        }

        @Override
        public void onError(Throwable throwable) {
            closeStream();
            future.completeExceptionally(throwable);
        }

        @Override
        public void onComplete() {
            closeStream();
            // The response body is the destination path, not the downloaded content.
            future.complete(destination);
        }

        private void closeStream() {
            // Close errors are swallowed so they cannot replace the original error or the
            // successful result.
            try { if (outputStream != null) outputStream.close(); } catch (IOException ignored) {}
        }
    }

}

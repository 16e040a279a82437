/*
 * Carries the result of one fetch: the body length reported, the stream to read it from, and
 * deleteFile, which is set when the requested offset lies past the remote length.
 */
package lantarex.game.downloader;

import java.io.InputStream;

class DataResult {
    /* package */ long contentLength;
    /* package */ InputStream inputStream;
    /* package */ boolean deleteFile;

    /* package */ DataResult(long len, InputStream inputStream) {
        contentLength = len;
        this.inputStream = inputStream;
    }

    /* package */ DataResult(long len, InputStream inputStream, boolean deleteFile) {
        contentLength = len;
        this.inputStream = inputStream;
        this.deleteFile = deleteFile;
    }
}

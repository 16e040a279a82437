/*
 * Wraps an appending FileOutputStream in BufferedOutputStream's default buffer, so writes reach
 * the file only when the buffer fills, on flush or on close.
 */
package lantarex.game.downloader.buffer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Buffered output to a download's file. It appends, so a resumed download continues after the
 * bytes that the file already holds.
 */
public class SuperFileBufferedOutputStream extends BufferedOutputStream {

    public SuperFileBufferedOutputStream(File file) throws FileNotFoundException {
        super(new FileOutputStream(file, true));
    }
}

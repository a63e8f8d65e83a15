/*
 * Copies everything from a given input stream into a file at a destination path; FileOutputStream
 * without append replaces any existing contents.
 */
package com.v1.v1golf2.library;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileMover {
    InputStream inputStream;
    String destination;

    public FileMover(InputStream _inputStream, String _destination) {
        inputStream=_inputStream;
        destination =_destination;
    }

    /**
     * Copies in 1 KB chunks until read returns -1, then flushes and closes the file. The input
     * stream is not closed here, and any IOException is thrown to the caller.
     */
    public void moveIt() throws IOException {
        File f = new File(destination);
        OutputStream outputStream = null;
            outputStream= new BufferedOutputStream( new FileOutputStream(f));
            // we have to move from the input to the output stream.
            int read = 0;
            byte[] bytes = new byte[1024];
            while ( ( read = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, read);
            }
            // close the streams
            outputStream.flush();
            outputStream.close();
    }

}

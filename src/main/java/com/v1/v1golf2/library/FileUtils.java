/*
 * Copies the whole contents of one open file stream into another using a single channel transfer.
 */
package com.v1.v1golf2.library;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {

    /**
     * transferTo copies from position 0 up to the source's size. The nested finally closes the
     * destination channel even if closing the source channel throws.
     */
    public static void copyFile(FileInputStream from, FileOutputStream to) throws IOException {
		FileChannel fromChannel = null;
		FileChannel toChannel = null;
		try {
		    fromChannel = from.getChannel();
		    toChannel = to.getChannel();
		    fromChannel.transferTo(0, fromChannel.size(), toChannel);
		} finally {
		    try {
		        if (fromChannel != null) {
		            fromChannel.close();
		        }
		    } finally {
		        if (toChannel != null) {
		            toChannel.close();
		        }
		    }
		}
    }
}

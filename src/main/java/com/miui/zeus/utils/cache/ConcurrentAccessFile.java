package com.miui.zeus.utils.cache;

import com.miui.zeus.logger.MLog;

import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * A file that is read under a shared lock, so no writer of another process changes it meanwhile.
 */
public class ConcurrentAccessFile {
    private static final String TAG = "ConcurrentAccessFile";
    private final String mPath;

    public ConcurrentAccessFile(String path) {
        mPath = path;
    }

    /**
     * The file's bytes, null on failure.
     */
    public byte[] read() {
        try {
            RandomAccessFile file = new RandomAccessFile(mPath, "r");
            try {
                FileLock lock = file.getChannel().lock(0, Long.MAX_VALUE, true);
                try {
                    byte[] bytes = new byte[(int) file.length()];
                    file.readFully(bytes);
                    return bytes;
                } finally {
                    lock.release();
                }
            } finally {
                file.close();
            }
        } catch (Exception e) {
            MLog.e(TAG, "could not read " + mPath, e);
            return null;
        }
    }
}

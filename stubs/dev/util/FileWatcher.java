/*
 * Stand-in for dev.util.FileWatcher, a class of the maker's utility library that no registry serves.
 * Written from its caller in Protection! Connect (ProtectionConnectManager): it checks one file on a
 * thread of its own until stop(), reports its appearing or vanishing as fileAvailable and each change
 * of its last-modified time as fileModified. The first check after start() reports an existing file
 * as modified.
 */
package dev.util;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FileWatcher implements Runnable {

    protected static final long CHECK_INTERVAL = 1000;

    protected File fFile = null;
    protected List<FileWatcherListener> fListeners = new CopyOnWriteArrayList<FileWatcherListener>();
    protected volatile Thread fThread = null;
    protected boolean fExists = false;
    protected long fLastModified = 0;

    // ===============================================================================
    // Constructor
    // ===============================================================================
    public FileWatcher(File aFile) {
        super();
        fFile = aFile;
    }

    // ===============================================================================
    // Public Methods
    // ===============================================================================
    public void addFileWatcherListener(FileWatcherListener aListener) {
        if (!fListeners.contains(aListener)) {
            fListeners.add(aListener);
        }
    }

    public void removeFileWatcherListener(FileWatcherListener aListener) {
        fListeners.remove(aListener);
    }

    public synchronized void start() {
        if (fThread == null) {
            fExists = fFile.exists();
            fLastModified = 0;
            fThread = new Thread(this, "FileWatcher " + fFile.getName());
            fThread.setDaemon(true);
            fThread.start();
        }
    }

    public synchronized void stop() {
        if (fThread != null) {
            fThread.interrupt();
            fThread = null;
        }
    }

    public void run() {
        while (fThread == Thread.currentThread()) {
            checkFile();
            try {
                Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    // ===============================================================================
    // Protected Methods
    // ===============================================================================
    protected void checkFile() {
        boolean exists = fFile.exists();
        long lastModified = fFile.lastModified();
        if (exists != fExists) {
            fExists = exists;
            fLastModified = lastModified;
            for (FileWatcherListener listener : fListeners) {
                listener.fileAvailable(this, exists);
            }
        } else if (lastModified != fLastModified) {
            fLastModified = lastModified;
            for (FileWatcherListener listener : fListeners) {
                listener.fileModified(this);
            }
        }
    }

}

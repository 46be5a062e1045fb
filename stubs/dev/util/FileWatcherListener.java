/*
 * Stand-in for dev.util.FileWatcherListener, an interface of the maker's utility library that no registry
 * serves. Written from its caller in Protection! Connect (ProtectionConnectManager).
 */
package dev.util;

public interface FileWatcherListener {

    public void fileAvailable(FileWatcher aFileWatcher, boolean aFlag);

    public void fileModified(FileWatcher aFileWatcher);

}

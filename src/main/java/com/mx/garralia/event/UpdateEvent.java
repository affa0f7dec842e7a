package com.mx.garralia.event;

/**
 * Notices from the update manager.
 */
public class UpdateEvent {

    /**
     * A resource named resName finished downloading.
     */
    public static class ResDownloadComplete {
        public String resName;
    }

    /**
     * A remote file was downloaded and moved into dest_dir.
     */
    public static class DownloadRemoteFile {
        public String dest_dir;
        public String filename;
        public String version;
    }
}

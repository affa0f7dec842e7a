/*
 * Describes one download before it is stored: the url, the target file's name and path, and the
 * page's user agent, content disposition, mime type and length. Values go in through the chained
 * setters of DownloadInfoBuilder, and build() passes the builder to the private constructor. The
 * constructor fills in a missing name or path, asking DownloadHelper only when no path was given.
 * Instances are immutable afterwards.
 */
package com.mx.garralia.downloads;

/**
 * What to download: the url, the file name or full path, and what the page told about it (user
 * agent, content disposition, mime type, length).
 */
public class DownloadInfo {
    public final String url;
    public final String fileName;
    public final String filePath;
    public final String userAgent;
    public final String contentDisposition;
    public final String mimeType;
    public final long contentLength;

    private DownloadInfo(DownloadInfoBuilder builder) {
        url = builder.url;
        userAgent = builder.userAgent;
        contentDisposition = builder.contentDisposition;
        mimeType = builder.mimeType;
        contentLength = builder.contentLength;
        // A given path wins, and a missing name is its last segment: "/sdcard/Download/a.pdf"
        // gives "a.pdf", and a path with no '/' gives the whole path because lastIndexOf returns
        // -1 and the substring starts at 0.
        if (builder.filePath != null) {
            filePath = builder.filePath;
            fileName = builder.fileName != null ? builder.fileName
                    : builder.filePath.substring(builder.filePath.lastIndexOf('/') + 1);
        } else {
            // Without a path, a missing name is guessed from url, content disposition and mime
            // type. The path is then built from that name alone, with the first three arguments
            // passed as null.
            fileName = builder.fileName != null ? builder.fileName
                    : DownloadHelper.getInstance().guessFileName(url, contentDisposition, mimeType, null);
            filePath = DownloadHelper.getInstance().buildFilePath(null, null, null, fileName);
        }
    }

    public static class DownloadInfoBuilder {
        private String url;
        private String fileName;
        private String filePath;
        private String userAgent;
        private String contentDisposition;
        private String mimeType;
        /**
         * -1 marks an unknown length; DownloadManager stores it as total_bytes unchanged.
         */
        private long contentLength = -1;

        public DownloadInfoBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public DownloadInfoBuilder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public DownloadInfoBuilder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public DownloadInfoBuilder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public DownloadInfoBuilder setContentDisposition(String contentDisposition) {
            this.contentDisposition = contentDisposition;
            return this;
        }

        public DownloadInfoBuilder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public DownloadInfoBuilder setContentLength(long contentLength) {
            this.contentLength = contentLength;
            return this;
        }

        public DownloadInfo build() {
            return new DownloadInfo(this);
        }
    }
}

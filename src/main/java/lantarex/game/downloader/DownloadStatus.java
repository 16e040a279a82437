/*
 * States a download task passes through; listeners receive them, and DownloadHelper and
 * DownloadService switch on them.
 */
package lantarex.game.downloader;

/**
 * Task download status
 */
public enum DownloadStatus {
    INVALID,
    PENDING,
    STARTED,
    PAUSED,
    DOWNLOADING,
    ERROR,
    FINISH,
    FLUSH,
}

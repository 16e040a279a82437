/*
 * Sits between a Task and the caller's listener. Each report derives a rate, stores the latest
 * Extra and timestamp, writes the status into the bound task, removes the task from DownloadHelper
 * on ERROR or FINISH, and forwards the call under a lock. Task uses recall to report with the
 * stored id and extra. bindTask must run before the first call; the Task constructor does this.
 */
package lantarex.game.downloader;

class ProxyListener implements DownloadListener {
    /**
     * Static, so callbacks from all downloads reach their listeners one at a time.
     */
    private static final Object LOCK = new Object();
    /**
     * Volatile so a listener swapped by setListener on another thread is seen by the next
     * callback.
     */
    private volatile DownloadListener mListener;
    private int mDownloadId;
    private Task mTask;
    private long mLastCallbackTimestamp;
    private Extra mExtra;
    private DownloadHelper mDownloader;

    ProxyListener(DownloadHelper downloader, int downloadId, DownloadListener wrap) {
        mListener = wrap;
        mDownloadId = downloadId;
        mDownloader = downloader;
    }

    void bindTask(Task task) {
        mTask = task;
    }

    @Override
    public void call(int id, DownloadStatus downloadStatus, Extra extra) {
        mDownloadId = id;
        // Example: a previous sofar of 100000 and a current one of 300000 reported 0.5 s later
        // gives 200000 / 0.5 = 400000 bytes per second.
        if (mLastCallbackTimestamp != 0 && extra != null) {
            //计算速度，仅供参考
            final float time = (System.currentTimeMillis() - mLastCallbackTimestamp) / 1000.0f;

            if (mExtra != null && extra != null) {
                final long bytes = extra.sofar - mExtra.sofar;
                extra.rate = (int) (bytes / time);
            }
        }

        // Stored after the rate is computed, so the next call measures against this snapshot.
        mExtra = extra;
        mLastCallbackTimestamp = System.currentTimeMillis();
        mTask.setDownloadStatus(downloadStatus);
        if (downloadStatus == DownloadStatus.ERROR) {
            mDownloader.remove(mTask);
        } else if (downloadStatus == DownloadStatus.FINISH) {
            mDownloader.remove(id);
            mDownloader.remove(mTask);
        }
        synchronized (LOCK) {
            mListener.call(id, downloadStatus, extra);
        }
    }

    void recall(DownloadStatus downloadStatus) {
        call(mDownloadId, downloadStatus, mExtra);
    }

    void recall(DownloadStatus downloadStatus, Extra extra) {
        call(mDownloadId, downloadStatus, extra);
    }


    void setListener(DownloadListener newListener) {
        mListener = newListener;
    }

    public Extra getExtra() {
        return mExtra;
    }

    public void setExtra(Extra extra) {
        mExtra = extra;
    }
}

/*
 * Keeps one Task per download id and runs them on a fixed pool of five threads. Repeated download
 * calls on the same model become pause, resume or retry. Tasks stay in mSubmitTasks after pausing
 * or failing, so resume and retry can resubmit the same object; only cancel drops them from the
 * map. Each state change goes through the task's ProxyListener, which also holds the Extra
 * progress that queryExtra and cancel read.
 */
package lantarex.game.downloader;

import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class DownloadHelper implements IDownloader {
    /**
     * Keyed by model.hashCode(), so two models with equal hash codes share one entry.
     */
    private SparseArray<Task> mSubmitTasks;
    private ThreadPoolExecutor mPoolExecutor;
    private IDataSource mIDataSource;

    public DownloadHelper(IDataSource dataSource) {
        mIDataSource = dataSource;
        mSubmitTasks = new SparseArray<>();
        // At most five tasks run at once; the rest wait in the executor queue, which is what
        // remove(Runnable) and queueSize act on.
        mPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
    }

    @Override
    public int getDownloadId(Model model) {
        return model.hashCode();
    }

    @Override
    public int download(Model model, DownloadListener listener) {
        int downloadId = model.hashCode();
        if (mSubmitTasks.get(downloadId) == null) {
            ProxyListener l = new ProxyListener(this, downloadId, listener);
            Task task = new Task(model, mIDataSource, l);
            downloadId = submitTask(downloadId, task, task.getDownloadListener());
        } else {
            Task task = mSubmitTasks.get(downloadId);
            ProxyListener proxy = task.getDownloadListener();
            // A new listener is handed to the existing proxy instead of creating a second task for
            // the same id.
            if (proxy != listener) { // different download listener
                proxy.setListener(listener);
            }
            DownloadStatus ds = task.getDownloadStatus();
            // An existing task toggles: an active one is paused, a paused one resumes, a failed
            // one is retried and a finished one is left alone.
            switch (ds) {
                case STARTED:
                case DOWNLOADING:
                case PENDING:
                    // pause download
                    pause(downloadId);
                    break;
                case PAUSED:
                    // resume download
                    resume(downloadId);
                    break;
                case ERROR:
                    // retry download
                    retry(downloadId);
                    break;
                case FINISH:
                    break;
                default:
                    break;
            }
        }
        return downloadId;
    }

    /**
     * Order matters: the task is reset and stored before PENDING is reported, so queryStatus can
     * already find it. Only after that is it handed to the pool.
     */
    private int submitTask(int downloadId, Task task, ProxyListener listener) {
        task.reset();
        mSubmitTasks.put(downloadId, task);
        listener.recall(DownloadStatus.PENDING);
        mPoolExecutor.execute(task);
        Log.e("down_loadtask","start_download_task");
        return downloadId;
    }

    @Override
    public void pause(int downloadId) {
        Task task = mSubmitTasks.get(downloadId);
        if (task != null) {
            DownloadStatus ds = task.getDownloadStatus();
            switch (ds) {
                case PENDING:
                case STARTED:
                case DOWNLOADING:
                    // Removing it from the pool only takes effect while the task still waits in
                    // the queue. The task stays in mSubmitTasks so resume can find it again.
                    task.stop();
                    remove(task);
                    task.getDownloadListener().recall(DownloadStatus.PAUSED);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void resume(int downloadId) {
        Task task = mSubmitTasks.get(downloadId);
        if (task != null) {
            DownloadStatus ds = task.getDownloadStatus();
            if (ds == DownloadStatus.PAUSED) {
                submitTask(downloadId, task, task.getDownloadListener());
            }
        }
    }

    @Override
    public void cancel(int downloadId, boolean cleanFile) {
        Task task = mSubmitTasks.get(downloadId);
        if (task != null) {
            DownloadStatus ds = task.getDownloadStatus();
            // Unlike pause, cancel drops the id from mSubmitTasks, so a later download call for
            // the same model builds a fresh task.
            if (ds != DownloadStatus.INVALID && ds != DownloadStatus.FINISH) {
                task.stop();
                remove(downloadId);
                remove(task);
                Model model = task.getModel();
                ProxyListener proxy = task.getDownloadListener();
                Extra extra = proxy.getExtra();
                if (cleanFile) {
                    File localFile = new File(model.mFilePath);
                    // Only a partial file is deleted. With extra.total 1000 and a 400-byte file,
                    // the file is removed and sofar is reset to 0; a file already 1000 bytes long
                    // is kept.
                    if (localFile.exists() && localFile.length() < extra.total) {
                        if (localFile.delete()) {
                            extra.sofar = 0;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void retry(int downloadId) {
        Task task = mSubmitTasks.get(downloadId);
        if (task != null) {
            DownloadStatus ds = task.getDownloadStatus();
            if (ds == DownloadStatus.ERROR) {
                submitTask(downloadId, task, task.getDownloadListener());
            }
        }
    }

    @Override
    public DownloadStatus queryStatus(int downloadId) {
        Task task = mSubmitTasks.get(downloadId);
        // Returns null for an id that was never submitted or has been cancelled.
        DownloadStatus ds = null;
        if (task != null) {
            ds = task.getDownloadStatus();
        }
        return ds;
    }

    @Override
    public Extra queryExtra(int downloadId) {
        Task task = mSubmitTasks.get(downloadId);
        Extra extra = null;
        if (task != null) {
            ProxyListener proxy = task.getDownloadListener();
            if (proxy != null) {
                extra = proxy.getExtra();
            }
        }
        return extra;
    }

    /* package */ void remove(Runnable task) {
        mPoolExecutor.remove(task);
    }

    /* package */ void remove(int downloadId) {
        mSubmitTasks.remove(downloadId);
    }

    /* package */ int size() {
        return mSubmitTasks.size();
    }

    /* package */ int queueSize() {
        return mPoolExecutor.getQueue().size();
    }
}

/*
 * Runnable that performs one resumable download. It takes the existing file length as the offset,
 * asks IDataSource for the rest, and writes through SuperFileBufferedOutputStream. It reports
 * STARTED, DOWNLOADING, FLUSH and then FINISH, PAUSED or ERROR through its ProxyListener. stop
 * sets a volatile flag that is checked around each read; reset clears it so the same task can run
 * again.
 */
package lantarex.game.downloader;

import android.text.TextUtils;

import lantarex.game.downloader.buffer.SuperFileBufferedOutputStream;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

class Task implements Runnable {
    private final static String TAG = Task.class.getSimpleName();
    private final Model mModel;
    private final ProxyListener mListener;
    private volatile boolean mInterrupt;
    private DownloadStatus mDownloadStatus;
    /**
     * Lower bound for the number of bytes between two progress reports.
     */
    private static final int MIN_INTERVAL = 200 * 1024;//200K
    private final IDataSource mDataSource;
    Task(Model model, IDataSource dataSource, ProxyListener listener) {
        mModel = model;
        mListener = listener;
        mListener.bindTask(this);
        mDataSource = dataSource;
    }

    void stop(){
        mInterrupt = true;
    }
    void reset(){
        mInterrupt = false;
    }

    Model getModel() {
        return mModel;
    }

    DownloadStatus getDownloadStatus() {
        return mDownloadStatus;
    }

    void setDownloadStatus(DownloadStatus downloadStatus) {
        mDownloadStatus = downloadStatus;
    }

    ProxyListener getDownloadListener(){
        return mListener;
    }

    private void finish() {
        mListener.recall(DownloadStatus.FINISH);
    }

    @Override
    public void run() {
        // A task stopped before it starts exits without any callback.
        if (mInterrupt) {
            return;
        }
        mListener.recall(DownloadStatus.STARTED);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            File targetFile = new File(mModel.mFilePath);
            // Resume offset: the bytes already on disk, or 0 for a new file.
            long sofar = targetFile.exists() ? targetFile.length() : 0;
            DataResult dataResult = mDataSource.getData(mModel.mUrl,null, sofar, -1);
            // A stop during the request returns with no further callback, leaving the status at
            // STARTED.
            if (mInterrupt) {
                return;
            }
            // Zero remaining bytes counts as already complete, so FINISH is sent without touching
            // the file.
            if (dataResult.contentLength == 0) {
                finish();
                return;
            }
            // When deleteFile is set, the bytes on disk are discarded: the count restarts at 0 and
            // the file is deleted below before writing.
            if (dataResult.deleteFile) {
                sofar = 0;
            }
            // Example: 1000 bytes on disk plus a contentLength of 9000 gives a total of 10000.
            final long total = sofar + dataResult.contentLength;
            inputStream = dataResult.inputStream;
            // Reports come every 1% of the total, but never more often than every 200K. For
            // 52,428,800 bytes that is 524,288; for 5,242,880 bytes the 1% value of 52,428 is
            // raised to 204,800.
            long sendMinInterval = (long) (total / 100.0f);
            sendMinInterval = Math.max(sendMinInterval, MIN_INTERVAL);
            // 断点文件所在目录
            File parent = targetFile.getParentFile();
            // 创建目录
            if (!parent.exists()) {
                parent.mkdirs();
            }
            if(!parent.isDirectory() || !parent.exists()){
                throw new RuntimeException("Download dir not exist!");
            }
            if(targetFile.exists() && dataResult.deleteFile) {
                targetFile.delete();
            }
            if (!targetFile.exists()) {
                targetFile.createNewFile();
            }
            if(!targetFile.exists()){
                throw new RuntimeException("Can't create target file!");
            }
            outputStream = new SuperFileBufferedOutputStream(targetFile);
            int sendSize = 0;
            byte[] buffer = new byte[8192];
            for (; ; ) {
                if (mInterrupt) {
                    break;
                }
                int len = inputStream.read(buffer);
                if (mInterrupt) {
                    break;
                }
                // End of stream: the final DOWNLOADING report always shows the total as completed,
                // whatever sofar reached.
                if (len == -1) {
                    mListener.recall(DownloadStatus.DOWNLOADING, new Extra(total, total, null, null));
                    break;
                }
                outputStream.write(buffer, 0, len);
                sendSize += len;
                sofar += len;
                if (sendSize > sendMinInterval) {
                    mListener.recall(DownloadStatus.DOWNLOADING, new Extra(sofar, total, null, null));
                    sendSize = 0;
                    if (mInterrupt) {
                        break;
                    }
                }
            }

            // Reached after an end of stream or an interrupt; FLUSH is reported before the
            // buffered bytes are written out.
            mListener.recall(DownloadStatus.FLUSH);
            outputStream.flush();
            // Only an exact byte count means success; an interrupted or short transfer leaves
            // sofar below total and is reported as PAUSED.
            if (sofar == total) {
                finish();
                return;
            }
            mListener.recall(DownloadStatus.PAUSED);
        } catch (Exception e) {
            e.printStackTrace();
            // Error reports carry zero counts, and the exception message or "unknown error!" when
            // the message is empty.
            mListener.recall(DownloadStatus.ERROR, new Extra(0,0,TextUtils.isEmpty(e.getMessage()) ? "unknown error!" : e.getMessage(),e));
        } finally {
            // Also runs after the early returns above, so both streams are closed whenever they
            // were assigned.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}

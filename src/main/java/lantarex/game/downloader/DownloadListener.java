package lantarex.game.downloader;

/*
 * 任务下载监听器
 */
public interface DownloadListener {
    /**
     * 下载结果通过callBack返回
     *
     * @param downloadId 表示文件的下载ID，由 model.hashCode() 获取
     * @param ds         下载的状态 {@link DownloadStatus}
     * @param extra      下载时的具体信息（比如下载文件的总大小和已经下载的字节大小）
     */
    void call(int downloadId, DownloadStatus ds, Extra extra);
}

/*
 * Contract for a downloader keyed by an integer id. The id comes from a Model; download starts it
 * with a listener; pause, resume, retry and cancel control it; and the status and extra queries
 * read its state by the same id.
 */
package lantarex.game.downloader;

public interface IDownloader {

    /**
     * 为模型的下载生成唯一Id
     * @param model
     * @return
     */
    int getDownloadId(Model model);

    /**
     * 下载给定模型，模型中有下载需要的信息
     * @param model
     * @param listener
     * @return 下载的id
     */
    int download(Model model, DownloadListener listener);

    /**
     * 暂停唯一Id对应的下载或等待下载
     * @param id
     */
    void pause(int id);

    /**
     * 恢复下载
     * @param id
     */
    void resume(int id);

    /**
     * 重试下载
     * @param id
     */
    void retry(int id);

    /**
     * 取消下载
     * @param id
     * @param cleanFile 是否删除已经下载的文件
     */
    void cancel(int id, boolean cleanFile);

    /**
     * 查询指定下载的状态，如果状态可以反映下载的进度、速度等，Extra会有相应的值，否则为null
     * @param id
     * @return 当前的下载状态和下载信息
     */
    DownloadStatus queryStatus(int id);
    /**
     * Get the extra info of the download.
     * @param id the id of the download
     * @return the extra info of the download
     */
    Extra queryExtra(int id);

}

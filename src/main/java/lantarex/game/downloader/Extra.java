/*
 * Progress snapshot handed to download listeners: bytes so far, total bytes, a derived rate, and
 * an optional message and error.
 */
package lantarex.game.downloader;

public class Extra {
    /**
     * 已经下载的文件的大小 byte为单位
     */
    public long sofar = 0;
    /**
     * 需要下载的文件的总大小 byte为单位
     */
    public long total = 0;
    /**
     * Bytes per second, filled in by ProxyListener from two successive snapshots; it stays 0 on
     * the first report.
     */
    public int rate;
    public String msg;
    public Throwable error;

    public Extra(long sofar, long total,  String msg, Throwable error) {
        this.sofar = sofar;
        this.total = total;
        this.msg = msg;
        this.error = error;
    }


    @Override
    public String toString() {
        return "Extra{" +
                "error=" + error +
                ", msg='" + msg + '\'' +
                ", total=" + total +
                ", sofar=" + sofar +
                '}';
    }
}

/*
 * Source that Task calls to fetch a URL's bytes from a given offset, returned as a DataResult.
 */
package lantarex.game.downloader;

import java.util.Map;

public interface IDataSource {
    /**
     * @param url
     * @param headers
     * @param offset > 0 只获取从offset开始后面的数据，否则获取全部数据
     * @param expectLength > 0 最多只获取的字节数
     * @return 获取的数据
     * @throws Exception
     */
    DataResult getData(String url, Map<String, String> headers, long offset, long expectLength) throws Exception;
}

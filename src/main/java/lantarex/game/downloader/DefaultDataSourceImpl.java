/*
 * Fetches a remote resource over HttpURLConnection from a byte offset. It first probes the total
 * length with a separate request, so it can recognise a finished download, or a local offset past
 * the end of the remote file, before it opens the data stream.
 */
package lantarex.game.downloader;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class DefaultDataSourceImpl implements IDataSource {
    private Context mContext;

    public DefaultDataSourceImpl(Context context) {
        mContext = context;
    }

    @Override
    public DataResult getData(String url, Map<String, String> headerMap, long start, long end) throws Exception {
        long contentLength = getContentLength(url);
        boolean deleteFlag = false;
        // Example: with a remote length of 1000 and start 1000 nothing is left, so an empty result
        // with no stream is returned. With start 1200 no Range is sent, so the whole body is
        // fetched and deleteFile is set. A length of -1 (unknown) skips both checks.
        if (contentLength == start) {
            // already download complete， return empty
            return new DataResult(0, null);
        } else if (contentLength != -1 && contentLength < start) {
            deleteFlag = true;
        }
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        if (headerMap != null) {
            for (String key : headerMap.keySet()) {
                urlConnection.setRequestProperty(key, headerMap.get(key));
            }
        }
        // An end above 0 gives a closed range such as bytes=500-900; an end of 0 or less leaves it
        // open, as bytes=500-. All headers must be set before getInputStream opens the connection.
        String rangeStr = "bytes=" + start + "-" + (end > 0 ? end : "");
        if (!deleteFlag)
            urlConnection.setRequestProperty("Range", rangeStr);
        return new DataResult(urlConnection.getContentLength(), urlConnection.getInputStream(), deleteFlag);
    }

    protected long getContentLength(String url) throws Exception {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        connect(urlConnection);
        int length = urlConnection.getContentLength();
        urlConnection.disconnect();
        return length;
    }

    protected void connect(HttpURLConnection urlConnection) {
        try {
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

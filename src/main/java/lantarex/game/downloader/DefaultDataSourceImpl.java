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
        DataResult result;
        long contentLength = getContentLength(url);
        boolean deleteFlag = false;
        if (contentLength == start) {
            // already download complete， return empty
            result = new DataResult(0, null);
            return result;
        } else if (contentLength != -1 && contentLength < start) {
            deleteFlag = true;
        }
        URL url_out = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) url_out.openConnection();
        if (headerMap != null) {
            for (String key : headerMap.keySet()) {
                urlConnection.setRequestProperty(key, headerMap.get(key));
            }
        }
        String rangeStr = "bytes=" + start + "-" + (end > 0 ? end : "");
        if (!deleteFlag)
            urlConnection.setRequestProperty("Range", rangeStr);
        result = new DataResult(urlConnection.getContentLength(), urlConnection.getInputStream(), deleteFlag);
        return result;
    }

    protected long getContentLength(String url) throws Exception {
        URL url_out = new URL(url);
        HttpURLConnection urlConnection = (HttpURLConnection) url_out.openConnection();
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

/*
 * Identifies a download by its URL and target path. equals and hashCode compare both fields
 * null-safely, so one URL saved to two paths gives two distinct models, and a model works as a map
 * key.
 */
package lantarex.game.downloader;

public class Model {
    public String mUrl;
    public String mFilePath;

    public Model(String url, String filePath) {
        mUrl = url;
        mFilePath = filePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Model model = (Model) o;

        if (mUrl != null ? !mUrl.equals(model.mUrl) : model.mUrl != null) return false;
        return !(mFilePath != null ? !mFilePath.equals(model.mFilePath) : model.mFilePath != null);

    }

    @Override
    public int hashCode() {
        int result = mUrl != null ? mUrl.hashCode() : 0;
        result = 31 * result + (mFilePath != null ? mFilePath.hashCode() : 0);
        return result;
    }
}

/*
 * Static helpers for the downloader: they read and install APK archives, check a downloaded file
 * against an expected MD5 hex string, look up resource ids, and open a finished file with a view
 * intent. They also keep one current task in the private "downloader" preferences. saveCurrentTask
 * copies eleven string keys from a Bundle, readCurrentTask rebuilds a Bundle only when all eleven
 * are present, and clearCurrentTask empties the store. getBundleString supplies the fallback value
 * that saveCurrentTask writes for any missing key, so a saved task can always be read back.
 */
package lantarex.game.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DownloadUtils {

    /**
     * Reads the package name from an APK file that need not be installed; returns null when the
     * archive cannot be parsed or carries no application info.
     */
    public static String getUnInstallApkPackageName(Context context, String archiveFilePath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            if (appInfo != null) {
                return appInfo.packageName;
            }
        }
        return null;
    }

    /**
     * A null or empty path returns without doing anything; NEW_TASK is needed because
     * startActivity from a non-activity Context requires it.
     */
    public final static void installApk(Context context, String filePath) {

        if (TextUtils.isEmpty(filePath)) return;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(new File(filePath));
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * The lookup throws NameNotFoundException when the package is absent, and that exception is
     * the only "not installed" signal; an empty or null name is treated as not installed.
     */
    public static boolean checkAppInstalled(Context context, final String pkgName) {

        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }

        try {
            context.getPackageManager().getApplicationInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * 根据文件的MD5,与已经文件的MD5比较 相等，返回true  不相等 ，返回false;
     *
     * @param md5  期望的MD5
     * @param file 需要检查的文件
     * @return 相等，返回true  不相等 ，返回false;
     */
    public static boolean checkFileByMd5(String md5, File file) {
        // Stays false on every failure path, so a missing file or read error counts as a mismatch.
        boolean result = false;

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(file);
            DigestInputStream dis = new DigestInputStream(fis, digest);
            byte[] buffer = new byte[1024];


            // DigestInputStream updates the digest as a side effect of each read, so the buffer
            // contents are never used; the loop only drains the stream.
            while (dis.read(buffer) > 0)
                ;
            dis.close();

            digest = dis.getMessageDigest();
            byte[] resultByte = digest.digest();

            // Each byte becomes two lowercase hex digits: 0x0A gives "a" from toHexString and gets
            // a leading "0", giving "0a". Masking with 0xFF turns negative bytes such as -1 into
            // 255, giving "ff".
            StringBuilder md5val = new StringBuilder(resultByte.length * 2);
            for (byte b : resultByte) {
                if ((b & 0xFF) < 0x10) {
                    md5val.append("0");
                }
                md5val.append(Integer.toHexString(b & 0xFF));

            }

            String strCheckSum = md5val.toString();

            // The comparison ignores case, so an upper-case expected hash matches; a null expected
            // hash gives false.
            if (strCheckSum.equalsIgnoreCase(md5)) {
                result = true;
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e2) {
            Log.e("Downloader", "File not found!!");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Looks up the resource by name and type in this app's package; getIdentifier returns 0 when
     * there is no match.
     */
    public static int getResource(Context mContext, String key, String defaultType) {
        return mContext.getResources().getIdentifier(key, defaultType, mContext.getPackageName());
    }


    /**
     * Every key falls back to a placeholder, so all eleven keys are always written, which
     * readCurrentTask needs in order to return a Bundle. The file path defaults to the external
     * storage root. apply() writes asynchronously.
     */
    public static void saveCurrentTask(Context context, Bundle bundle) {
        String myFileUrl = getBundleString(bundle, "file_url", "default_url");
        String myFileName = getBundleString(bundle, "file_name", "default_name.apk");
        String myFilePath = getBundleString(bundle, "file_path", Environment.getExternalStorageDirectory().getAbsolutePath());
        String myFileMd5 = getBundleString(bundle, "file_md5", "default_md5");

        String strTitle = getBundleString(bundle, "str_title", "default_title");
        String strNotice = getBundleString(bundle, "str_notice", "notice:default_notice");
        String strDownloading = getBundleString(bundle, "str_downloading", "default_downloading");
        String strPaused = getBundleString(bundle, "str_paused", "default_paused");
        String strFinished = getBundleString(bundle, "str_finished", "default_finished");
        String strMd5Error = getBundleString(bundle, "str_md5_error", "default_md5_error");
        String strError = getBundleString(bundle, "str_error", "default_error");

        SharedPreferences myPreferences = context.getSharedPreferences("downloader",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor edit = myPreferences.edit();
        edit.putString("file_url", myFileUrl);
        edit.putString("file_name", myFileName);
        edit.putString("file_path", myFilePath);
        edit.putString("file_md5", myFileMd5);

        edit.putString("str_title", strTitle);
        edit.putString("str_notice", strNotice);
        edit.putString("str_downloading", strDownloading);
        edit.putString("str_paused", strPaused);
        edit.putString("str_finished", strFinished);
        edit.putString("str_md5_error", strMd5Error);
        edit.putString("str_error", strError);
        edit.apply();

    }

    /**
     * Returns null unless all eleven keys are stored, for example before any save or after
     * clearCurrentTask; otherwise it returns a new Bundle with the same keys saveCurrentTask uses.
     */
    public static Bundle readCurrentTask(Context context) {

        SharedPreferences myPreferences = context.getSharedPreferences("downloader",
                Context.MODE_PRIVATE);

        String myFileUrl = myPreferences.getString("file_url", null);
        String myFileName = myPreferences.getString("file_name", null);
        String myFilePath = myPreferences.getString("file_path", null);
        String myFileMd5 = myPreferences.getString("file_md5", null);

        String strTitle = myPreferences.getString("str_title", null);
        String strNotice = myPreferences.getString("str_notice", null);
        String strDownloading = myPreferences.getString("str_downloading", null);
        String strPaused = myPreferences.getString("str_paused", null);
        String strFinished = myPreferences.getString("str_finished", null);
        String strMd5Error = myPreferences.getString("str_md5_error", null);
        String strError = myPreferences.getString("str_error", null);

        Bundle bundle = null;
        if (myFileUrl == null || myFileName == null ||
                myFilePath == null || myFileMd5 == null || strTitle == null ||
                strNotice == null || strDownloading == null || strPaused == null ||
                strFinished == null || strMd5Error == null || strError == null) {


        }else{
            bundle = new Bundle();
            bundle.putString("file_url", myFileUrl);
            bundle.putString("file_name", myFileName);
            bundle.putString("file_path", myFilePath);
            bundle.putString("file_md5", myFileMd5);
            bundle.putString("str_title", strTitle);
            bundle.putString("str_notice", strNotice);
            bundle.putString("str_downloading", strDownloading);
            bundle.putString("str_paused", strPaused);
            bundle.putString("str_finished", strFinished);
            bundle.putString("str_md5_error", strMd5Error);
            bundle.putString("str_error", strError);

        }
        return bundle;
    }

    /**
     * Clears every key in the "downloader" preferences, not just the eleven task keys.
     */
    public static void clearCurrentTask(Context context) {

        SharedPreferences myPreferences = context.getSharedPreferences("downloader",
                Context.MODE_PRIVATE);
        myPreferences.edit().clear().apply();

    }
    /**
     * The extension is the text after the last dot of the file name, so "game.APK" gives "APK" and
     * goes to installApk. A name with no dot yields the whole name. Any other file gets a plain
     * VIEW intent with no MIME type.
     */
    public static void viewDownloadedFile(Context context, File file) {
        String filePath = file.getName();
        String extensionName = filePath.substring(
                filePath.lastIndexOf(".") + 1);
        if("apk".equalsIgnoreCase(extensionName)){
            installApk(context, file.getAbsolutePath());
        }else{
            Uri data = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(data);
            context.startActivity(intent);
        }
    }

    /**
     * Returns defaultValue when the key is absent or maps to null; a null bundle throws inside the
     * try and also yields the default.
     */
    public static String getBundleString(Bundle bundle, String key, String defaultValue){
        String result = defaultValue;
        try{
            String value = bundle.getString(key);
            if(value != null){
                result = value;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

}

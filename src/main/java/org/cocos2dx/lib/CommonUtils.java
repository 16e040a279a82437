/*
 * Chooses and loads a native library at startup. A downloaded library described by a JSON
 * descriptor under the app's files directory is verified, staged into a separate run directory and
 * loaded; otherwise the library packaged with the app is loaded by name.
 * util_set_cur_game_Activity must be called first, because the writable path is resolved through
 * the stored Activity. File reading, MD5 hashing, copying and recursive deletion are the helpers
 * that this loading flow relies on.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

import org.json.JSONObject;

public class CommonUtils {
    
    /**
     * Set by util_set_cur_game_Activity. utils_get_writable_path dereferences it, so that method,
     * and utils_load_so through it, need it set beforehand.
     */
    static Activity s_curGameActivity = null;
    
    public static void util_set_cur_game_Activity(Activity activity) {
        s_curGameActivity = activity;
    }
    
    /**
     * Both library directories and their descriptors are built under this app-private files
     * directory.
     */
    public static String utils_get_writable_path() {
        Context context = s_curGameActivity.getApplicationContext();
        File filesDir = context.getFilesDir();
        return filesDir.getAbsolutePath();
    }
    
    static public String util_get_string_from_file(String file_path) {
        return util_get_string_from_file(new File(file_path));
    }
    
    static public String util_get_string_from_file(File file_path) {
        return util_get_string_from_file(file_path, "UTF-8");
    }
    
    /**
     * Sizes a buffer from length() and decodes it with the given charset. Returns null when the
     * path is not a readable regular file or when any exception is thrown, so callers must be
     * ready for null.
     */
    static public String util_get_string_from_file(File file_path, String encoding) {
        String ret = null;
        if(file_path.isFile() && file_path.canRead()) {
            try {
                byte[] filecontent = new byte[(int)file_path.length()];
                FileInputStream in = new FileInputStream(file_path);
                in.read(filecontent);
                in.close();
                ret = new String(filecontent, encoding);
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    
    /**
     * Streams the file through MD5 in 1024-byte chunks and returns 32 lowercase hex characters.
     * Returns null for a non-regular file or on any error, which is logged.
     */
    public static String utils_get_file_md5(File file_path){
        String ret = null;
        try{
            if(file_path.isFile()){
                MessageDigest digest=MessageDigest.getInstance("MD5");
                FileInputStream inFS = new FileInputStream(file_path);
                byte[] buffer = new byte[1024];
                int length = -1;
                while( (length = inFS.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, length);
                }
                inFS.close();
                // Signum 1 reads the digest as a positive number, so no minus sign can appear in
                // the hex output.
                BigInteger bigInt = new BigInteger(1,digest.digest());
                // BigInteger drops leading zero bytes, so the zero padding restores the fixed
                // width. For example, a digest starting with byte 0x0a still formats as "0a..."
                // with 32 characters, not 31.
                ret = String.format("%032x", bigInt);
            }
        }catch(Exception e){
            Log.e("utils_get_file_md5", e.getMessage());
        }
        return ret;
    }
    
    /**
     * copy file
     * @param src
     * @param dst
     * @throws IOException
     */
    public static void utils_copy_file(File src, File dst) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // Copies the whole source from position 0 in one transfer. FileOutputStream creates
            // dst or truncates it first.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            inChannel.close();
            outChannel.close();
        }
    }
    
    /**
     * Deletes depth-first: a file is removed directly, and a directory is emptied child by child
     * before it is removed itself. A path that does not exist is left alone, and failed deletes
     * are ignored.
     */
    static void _recursionDeleteFile(File file){
        if(file.isFile()){
            file.delete();
            return;
        }
        if(file.isDirectory()){
            File[] childFile = file.listFiles();
            if(childFile == null || childFile.length == 0){
                file.delete();
                return;
            }
            for(File f:childFile){
                _recursionDeleteFile(f);
            }
            file.delete();
        }
    }
    
    /**
     * The download directory holds what was fetched, and the run directory holds the verified copy
     * that is actually loaded; both use the same descriptor file name.
     */
    static String config_download_so_dir_name = "so_lib";
    static String config_run_so_dir_name = "so_lib_run";
    static String config_so_info_file_name = "so_conf.json";
    
    public static void utils_load_so(String originalSoName){
        String writable_path = utils_get_writable_path();
        File downloadSoDir = new File(writable_path +File.separator+config_download_so_dir_name);
        File runSoDir = new File(writable_path + File.separator + config_run_so_dir_name);
        
        File nativeSoFile = null;
       
        // The do/while(false) block can be left by break once a library file is chosen. Any
        // exception falls to the outer catch, which leaves nativeSoFile null.
        do{
            try {
                File downloadSoConfFile = new File(downloadSoDir.getAbsolutePath()+File.separator+config_so_info_file_name);
                // The descriptor must contain name, so_size and so_md5. A missing descriptor
                // yields a null string, and an unreadable or incomplete one makes parsing throw;
                // either way control ends in the outer catch.
                JSONObject infoJsonObject = new JSONObject(util_get_string_from_file(downloadSoConfFile));
                String downloadSoName = infoJsonObject.getString("name");
                int downloadSoSize = infoJsonObject.getInt("so_size");
                String downloadSoMD5 = infoJsonObject.getString("so_md5");
                
                File downloadSoFile = new File(downloadSoDir.getAbsolutePath()+File.separator+downloadSoName);
                // so_size is only checked to be positive here. It is never compared with the real
                // file length, only matched against the run descriptor below.
                if(downloadSoName.length() <= 0 || downloadSoSize <= 0 || downloadSoMD5.length() <= 0 || !downloadSoFile.isFile()){
                    throw new Exception("not valid download so dir");
                }
                
                File runSoConfFile = new File(runSoDir.getAbsolutePath()+File.separator+config_so_info_file_name);
                
                // When the run descriptor agrees with the download descriptor on name, size and
                // MD5, the copy staged earlier is reused without hashing it again.
                try{
                    JSONObject infoJsonObject2 = new JSONObject(util_get_string_from_file(runSoConfFile));
                    String runSoName = infoJsonObject2.getString("name");
                    int runSoSize = infoJsonObject2.getInt("so_size");
                    String runSoMD5 = infoJsonObject2.getString("so_md5");
                    
                    File runSoFile = new File(runSoDir.getAbsolutePath()+File.separator+runSoName);
                    
                    if(!runSoName.equals(downloadSoName) || runSoSize != downloadSoSize || !runSoMD5.equals(downloadSoMD5)){
                        throw new Exception("not valid run so dir");
                    }
                    nativeSoFile = runSoFile;
                    break;
                }catch(Exception e2){
                    File runSoFile = new File(runSoDir.getAbsolutePath()+File.separator+downloadSoName);
                    if(!runSoDir.isDirectory()){
                        runSoDir.mkdirs();
                    }
                    if(downloadSoMD5.equals(utils_get_file_md5(downloadSoFile))){
                        // The copied descriptor is what later calls compare against so they can
                        // skip rehashing.
                        utils_copy_file(downloadSoConfFile, runSoConfFile);
                        utils_copy_file(downloadSoFile, runSoFile);
                        nativeSoFile = runSoFile;
                        break;
                    }else{
                        throw new Exception("download so md5 not valid");
                    }
                }
            }catch(Exception e){
                Log.e("LoadLatestSo", ">"+e.getMessage());
            }
        }while(false);
        
        if(nativeSoFile != null)
        {
            // If the staged file fails to load, both directories are wiped so the next start does
            // not try it again, and the packaged library is loaded instead.
            try {
                System.load(nativeSoFile.getAbsolutePath());
            } catch (Exception e) {
                Log.e("LoadLatestSo", ">"+e.getMessage());
                _recursionDeleteFile(downloadSoDir);
                _recursionDeleteFile(runSoDir);
                System.loadLibrary(originalSoName);
            }
            catch (java.lang.Error e){
                Log.e("LoadLatestSo", ">"+e.getMessage());
                _recursionDeleteFile(downloadSoDir);
                _recursionDeleteFile(runSoDir);
                System.loadLibrary(originalSoName);
            }
        }
        else
        {
            // With no valid download, both directories are cleared and the packaged library is
            // loaded by its plain name.
            _recursionDeleteFile(downloadSoDir);
            _recursionDeleteFile(runSoDir);
            System.loadLibrary(originalSoName);
        }
    }
}

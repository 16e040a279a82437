/*
 * Produces one UUID per device and keeps it for the life of the process in a static field. The
 * first constructor call tries several sources in order: the stored preference, a signed copy in
 * an external-storage file, the caller's fallback, a name-based UUID from the telephony device ID,
 * then from ANDROID_ID, and finally a random UUID. The result is written back to both preferences
 * and the file, so it can outlive app data that is cleared while external storage remains. Later
 * instances only return the cached value through getDeviceUuid.
 */
package org.cocos2dx.lib.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONObject;

public class DeviceUuidFactory {
	protected static final String PREFS_FILE = "device_uuid.xml";
	protected static final String PREFS_DEVICE_ID = "device_uuid";
	/**
	 * volatile together with the double-checked lock in the constructor means only one thread
	 * computes the value, and other threads see it only once it is fully set.
	 */
	protected static volatile UUID uuid;
	protected static final String DIR_NAME = "/.LANTAREX_GAME/";
	protected static final String FILE_NAME = "uuid_file.txt";

	public DeviceUuidFactory(Context context, String fallbackUuid) {
		if (uuid == null) {
			synchronized (DeviceUuidFactory.class) {
				if (uuid == null) {
					final SharedPreferences prefs = context
							.getSharedPreferences(PREFS_FILE, 0);
					final String id = prefs.getString(PREFS_DEVICE_ID, null);

					if (id != null) {
						// Use the ids previously computed and stored in
						// the
						// prefs file
						uuid = UUID.fromString(id);

					}

					// 从文件中取得
					if (uuid == null) {
						try {

							String uuidInFile = getUuidFromFile();
							// An empty string means the file is absent, storage is unavailable, or
							// the MD5 check failed.
							if (!uuidInFile.equals("")) {
								uuid = UUID.fromString(uuidInFile);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Fall back to the id passed in by the caller
					if (uuid == null && fallbackUuid != null) {
						try {
							// A malformed fallback string makes UUID.fromString throw; the
							// exception is caught so the later sources are still tried.
							if (!fallbackUuid.equals("")) {
								uuid = UUID.fromString(fallbackUuid);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (uuid == null) {
						try {
							// Without permission getDeviceId can throw; the exception is caught so
							// the next source is tried.
							final String deviceId = ((TelephonyManager) context
									.getSystemService(Context.TELEPHONY_SERVICE))
									.getDeviceId();

							if (deviceId != null) {
								// nameUUIDFromBytes is deterministic, so the same device ID always
								// maps to the same UUID.
								uuid = UUID.nameUUIDFromBytes(deviceId
										.getBytes("utf8"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Try to get the hardware id
					if (uuid == null) {
						try {
							final String androidId = Settings.Secure.getString(
									context.getContentResolver(),
									Settings.Secure.ANDROID_ID);
							// A device with non-resettable differential
							// disk-based storage delivers that same
							// hardware
							// id value to all apps. Cannot be used as key
							final String invalidId = "9774d56d682e549c";

							// Use the androidId if it's valid
							if (!invalidId.equals(androidId)) {
								// A null androidId passes the check above but then throws here;
								// the catch moves on to the random UUID.
								uuid = UUID.nameUUIDFromBytes(androidId
										.getBytes("utf8"));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (uuid == null) {
						uuid = UUID.randomUUID();
					}

					// 存入prefs和sd卡
					SharedPreferences.Editor editor = prefs.edit();
					// This runs on every first computation in a process, even when the value came
					// from preferences, so a deleted file is recreated.
					editor.putString(PREFS_DEVICE_ID, uuid.toString());
					editor.commit();
					saveUuidToFile(uuid.toString());

				}
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}

	/**
	 * Writes the JSON produced by encodeWithMd5 to DIR_NAME plus FILE_NAME under external storage.
	 * It is skipped, with only a debug log, unless storage is mounted, readable and writable.
	 */
	private void saveUuidToFile(String uuid) {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		File sdDir = Environment.getExternalStorageDirectory();
		boolean r = sdDir.canRead();
		boolean w = sdDir.canWrite();
		if (sdCardExist && r && w) {
			File dirFile = new File(Environment.getExternalStorageDirectory(),
					DIR_NAME);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			File myFile = new File(Environment.getExternalStorageDirectory(),
					DIR_NAME + FILE_NAME);
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(myFile);
				// If encodeWithMd5 returned an empty string, the file is truncated to empty, and
				// getUuidFromFile will later reject it.
				os.write(this.encodeWithMd5(uuid).getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (os != null) {
						os.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			Log.d("<<<", "no access");
		}

	}

	/**
	 * Concatenates all lines of the file and passes them to decodeFromMd5 for checking. Returns an
	 * empty string when storage is unavailable, the file is absent, or any step fails.
	 */
	private String getUuidFromFile() {
		String uuid = "";
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		File sdDir = Environment.getExternalStorageDirectory();
		boolean r = sdDir.canRead();
		boolean w = sdDir.canWrite();
		if (sdCardExist && r && w) {
			BufferedReader br = null;
			try {
				File myFile = new File(
						Environment.getExternalStorageDirectory(), DIR_NAME
								+ FILE_NAME);
				if (myFile.exists()) {
					br = new BufferedReader(new FileReader(
							myFile));
					StringBuffer sb = new StringBuffer();
					String readline;
					while (true) {
						if ((readline = br.readLine()) != null) {
							sb.append(readline);
						} else {
							break;
						}
					}
					uuid = decodeFromMd5(sb.toString());
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null) {
						br.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return uuid;
	}

	private String encodeWithMd5(String uuid) {
		String result = "";
		String sign = "";
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// The digest input is the UUID text followed by its decimal String.hashCode; for
			// example "abc" becomes "abc96354". decodeFromMd5 repeats exactly this, so the two
			// methods must be changed together.
			byte[] bytes = messageDigest.digest((uuid + uuid.hashCode())
					.getBytes());
			for (byte b : bytes) {
				// Masking to 0xff avoids negative values, and each byte becomes two hex digits
				// (0x05 gives "05"), for 32 characters in all.
				String temp = Integer.toHexString(b & 0x000000ff);
				if (temp.length() == 1) {
					temp = "0" + temp;
				}
				sign += temp;

			}

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		if (sign != "") {
			JSONObject jo = new JSONObject();
			try {
				jo.put("uuid", uuid);
				jo.put("md5", sign);
				result = jo.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Recomputes the digest for the stored uuid and returns that uuid only if it equals the stored
	 * md5. Any parse error or mismatch returns an empty string.
	 */
	private String decodeFromMd5(String jsonString) {
		String uuid = "";
		try {
			JSONObject jo = new JSONObject(jsonString);
			String myMd5 = jo.getString("md5");
			String myUuid = jo.getString("uuid");
			String sign = "";
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] bytes = messageDigest.digest((myUuid + myUuid.hashCode())
					.getBytes());
			for (byte b : bytes) {
				String temp = Integer.toHexString(b & 0x000000ff);
				if (temp.length() == 1) {
					temp = "0" + temp;
				}
				sign += temp;
			}
			if (myMd5.equals(sign)) {
				uuid = myUuid;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return uuid;

	}
}

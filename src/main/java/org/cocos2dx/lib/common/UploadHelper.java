/*
 * Picks, captures, crops, scales and compresses images for an Android activity, and sends images
 * or files to a server as multipart HTTP POSTs. There are two styles of use. In the first, upload
 * and chooseAndUploadImage hand back an integer key, the OkHttp callback stores the outcome in
 * sResultMap, and callers poll getUploadStatus and getUploadResult. In the second,
 * getAndSolveImage, getAndScaleImage, getAndCompressImage and uploadFilesToServer report their
 * outcome under a caller-given tag through CommonInterfaces.sendMessageToLua. All state is static,
 * so init must run before the pickers are used, and the host activity must pass its results to
 * onActivityResult, which picks the branch by request code. Parameters for each kind of pending
 * picker live in single static fields, so a newer call of the same kind replaces those of an older
 * one.
 */
package org.cocos2dx.lib.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member used from outside is static, so the class acts as one process-wide helper whose
 * shared state is set up by init.
 */
@SuppressLint({ "DefaultLocale", "UseSparseArrays" })
public class UploadHelper {
	public static final String TAG = UploadHelper.class.getSimpleName();
	// Log tag used only by uploadFilesToServer.
	public static final String UPLOAD_TAG = "LANTAREX_UPLOAD_FILES";

	// Source kinds accepted by chooseAndUploadImage and getAndCompressImage; any other value is
	// rejected without starting an activity.
	public final static int IMAGE_BY_CAMERA = 1;
	public final static int IMAGE_FROM_STORAGE = 2;
	// Status codes from getUploadStatus: PENDING means no result has been stored for the key yet.
	public final static int UPRESULT_PENDING = 0;
	public final static int UPRESULT_SUCCESS = 1;
	public final static int UPRESULT_FAIL = -1;

	// 相机拍摄
	private final static int REQUEST_CODE_GETIMAGE_BYCAMERA = 8449;
	// 从相册中选取
	private final static int REQUEST_CODE_GETIMAGE_BYSDCARD = 8448;
	// 获取并且操作
	private final static int REQUEST_CODE_GET_AND_SOLVE_IMAGE = 8450;
	// Started from onActivityResult once the gallery pick for getAndSolveImage returns, so the
	// crop is the second step of that chain.
	private final static int REQUEST_CODE_CROP_AND_SOLVE_IMAGE = 8451;
	// Reply tag for the crop flow; each getAndSolveImage call overwrites it.
	private static String GET_AND_SOLVE_IMAGE_TAG = "";
	// 获取并且缩放
	private final static int REQUEST_CODE_GET_AND_SCALE_IMAGE = 8452;
	// Reply tag for the scale flow; each getAndScaleImage call overwrites it.
	private static String GET_AND_SCALE_IMAGE_TAG = "";
	// 获取并且压缩
	private final static int REQUEST_CODE_GET_AND_COMPRESS_IMAGE_STORAGE = 8453;
	// Camera variant of the compress flow; its photo goes to sCaptureUriToCompress.
	private final static int REQUEST_CODE_GET_AND_COMPRESS_IMAGE_CAMERA = 8454;
	// Reply tag shared by both compress request codes.
	private static String GET_AND_COMPRESS_IMAGE_TAG = "";
	// base
	public final static int BASE_REQUEST_CODE = 8448;
	// JPEG quality used when chooseAndUploadImage must shrink an image below sUploadImageMaxBytes.
	private final static int IMAGE_COMPRESS_QUALITY = 75;

	// Final outcome of one keyed upload: status is UPRESULT_SUCCESS or UPRESULT_FAIL, and result
	// holds the server's reply body or an error text.
	public static class UploadResult {
		public final int status;
		public final String result;

		public UploadResult(int status, String result) {
			this.status = status;
			this.result = result;
		}

		@Override
		public String toString() {
			// For example a failed task prints as "<UploadResult -1:timeout>".
			return String.format("<UploadResult %d:%s>", status, result);
		}
	}

	// Set by init; the picker launches and the screen-size queries all go through it, so they need
	// init to have run.
	static Activity sActivity = null;
	// Camera output for chooseAndUploadImage. It is also reused as scratch space: the re-encoded
	// gallery pick is written here, and so is the crop output of getAndSolveImage.
	static Uri sCaptureUri = null;
	// Camera output file for the camera branch of getAndCompressImage.
	static Uri sCaptureUriToCompress = null;
	// Destination of the crop flow, set by getAndSolveImage and written in the crop result branch.
	static Uri sCropImageUri = null;
	// Destination of the scale flow, set by getAndScaleImage.
	static Uri sScaleImageUri = null;
	// Where doUploadBitmap writes a shrunk JPEG before uploading it.
	static Uri sCompressedImageUri = null;
	// Maps upload key to final result. It is guarded by synchronizing on the map object itself,
	// and entries are never removed, so a result stays readable until init replaces the map.
	static Map<Integer, UploadResult> sResultMap = null;
	// The four fields below hold the parameters of the latest chooseAndUploadImage call.
	// onActivityResult reads them when the picker returns.
	static String sUploadImageUrl = null;
	static String sUploadImageSessionKey = null;
	static int sUploadImageKey = 0;
	// A value of 0 or less turns off the size limit, because doUploadImage checks only for values
	// greater than 0.
	static int sUploadImageMaxBytes = 0;

	// Client shared by the keyed uploads; uploadFilesToServer derives a client with its own write
	// timeout from it.
	static OkHttpClient cli = new OkHttpClient();
	// Last key handed out; keys start at 1, so 0 and -1 never name a task.
	static int sLastUploadKey = 0;

	// Crop settings, replaced by getAndSolveImage; the rate is a JPEG quality from 0 to 100.
	static int cropImageWidth = 500;
	static int cropImageHeight = 500;
	static int cropImageRate = 100;

	// Scale settings, replaced by getAndScaleImage; scaleImageFromPath also reads scaleImageRate.
	static int scaleImageWidth = 500;
	static int scaleImageHeight = 500;
	static int scaleImageRate = 100;

	// compressImageFromPath counts 1 kb as 1000 bytes, so 100 means 100000 bytes.
	static int compressImageSize = 100; // kb
	static String compressImagepath = null; // absolute path

	// Creates a fresh result map, so results from earlier keys are dropped. It also fixes three
	// temp file names in the root of external storage.
	public static void init(Activity activity) {
		sActivity = activity;
		sResultMap = new HashMap<Integer, UploadResult>();

		sCaptureUriToCompress = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "lantarex_compress_temp.jpg"));
		sCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "lantarex_hall_temp.jpg"));
		sCompressedImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "lantarex_hall_temp2.jpg"));
	}

	// Synchronized so that concurrent callers get distinct, strictly increasing keys.
	private static synchronized int genUploadKey() {
		return ++sLastUploadKey;
	}

	// Returns as soon as the request is queued; poll getUploadStatus with the returned key to
	// learn the outcome.
	public static int upload(String filepath, String mediaType, String uploadUrl, String sessionKey) {
		int uploadKey = genUploadKey();
		upload(filepath, mediaType, uploadUrl, sessionKey, uploadKey);
		return uploadKey;
	}

	// Stores the final outcome, replacing any earlier entry for the same key, and returns it so
	// the caller can log it.
	private static UploadResult setUploadResult(int key, boolean success, String result) {
		UploadResult r = new UploadResult(success ? UPRESULT_SUCCESS : UPRESULT_FAIL, result);
		synchronized (sResultMap) {
			sResultMap.put(key, r);
		}
		return r;
	}

	// Sends a multipart form with the session key in field "s" and the file in part "img". The
	// call runs asynchronously on OkHttp's dispatcher and the callbacks run on a background
	// thread. The file is read when the body is sent, so it must still exist then.
	public synchronized static void upload(String filepath, String mediaType, String uploadUrl, String sessionKey, final int uploadKey) {
		File imgFile = new File(filepath);
		RequestBody fileBody = RequestBody.create(MediaType.parse(mediaType), imgFile);
		MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("s", sessionKey)
				.addFormDataPart("img", imgFile.getName(), fileBody)
				.build();
		Request req = new Request.Builder().url(uploadUrl)
				.post(body)
				.build();
		cli.newCall(req).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.e(TAG, "upload head image fail: " + e.getMessage(), e);
				// setUploadResult locks the same map again; Java monitors are reentrant, so this
				// nested lock does not block.
				synchronized (sResultMap) {
					setUploadResult(uploadKey, false, e.getMessage());
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				UploadResult result;
				// Only HTTP 200 counts as success; for example a 201 or 204 is recorded as FAIL
				// with the reason phrase.
				if (response.code() == 200) {
					// The whole reply body becomes the result text; ResponseBody.string() also
					// closes the body.
					String imgUrl = response.body().string();
					result = setUploadResult(uploadKey, true, imgUrl);
				} else {
					result = setUploadResult(uploadKey, false, response.message());
					// Releases the connection, since the body is not read on this path.
					response.close();
				}
				if (result != null) {
					Log.i(TAG, String.format("upload avatar status %d result %s", result.status, result.result));
				}
			}
		});
		Log.d(TAG, String.format("Starting upload task %d", uploadKey));
	}

	// Returns PENDING both for an upload still running and for a key that was never issued, so
	// callers cannot tell the two apart.
	public static int getUploadStatus(int uploadKey) {
		synchronized (sResultMap) {
			UploadResult r = sResultMap.get(uploadKey);
			Log.d(TAG, String.format("getUploadStatus key %d result %s", uploadKey, r == null ? "null" : r.toString()));
			return r == null ? UPRESULT_PENDING : r.status;
		}
	}

	// Returns an empty string while pending or for an unknown key.
	public static String getUploadResult(int uploadKey) {
		synchronized (sResultMap) {
			UploadResult r = sResultMap.get(uploadKey);
			Log.d(TAG, String.format("getUploadResult key %d result %s", uploadKey, r == null ? "null" : r.toString()));
			return r == null ? "" : r.result;
		}
	}

	/** chooseAndUploadImage
	 * 
	 * @param srcType IMAGE_BY_CAMERA/IMAGE_FROM_STORAGE
	 * @param uploadUrl upload image url
	 * @param sessionKey session key
	 * @return upload task key, used to check whether upload succeeded and it's result 
	 */
	public static int chooseAndUploadImage(int srcType, String uploadUrl, String sessionKey, int maxBytes) {
		Intent intent = null;
		int requestCode = -1;
		// The gallery is opened with ACTION_PICK on external images. The camera is told through
		// EXTRA_OUTPUT to write into sCaptureUri, so its result intent carries no image.
		if (srcType == IMAGE_FROM_STORAGE) {
			intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			requestCode = REQUEST_CODE_GETIMAGE_BYSDCARD;
		} else if (srcType == IMAGE_BY_CAMERA) {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, sCaptureUri);
			requestCode = REQUEST_CODE_GETIMAGE_BYCAMERA;
		} else {
			Log.e(TAG, "invalid source " + String.valueOf(srcType));
			return -1;
		}

		// Stored before the activity starts so onActivityResult can find them. A key is issued
		// even if the user later cancels, which then records FAIL with empty text.
		sUploadImageUrl = uploadUrl;
		sUploadImageSessionKey = sessionKey;
		sUploadImageKey = genUploadKey();
		sUploadImageMaxBytes = maxBytes;

		// The picker runs asynchronously; its result only arrives if the host activity passes it
		// to onActivityResult.
		sActivity.startActivityForResult(intent, requestCode);
		return sUploadImageKey;
	}

	// Dispatches on request code; codes not used by this class match no branch and are ignored.
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A gallery pick is resolved to a file path and decoded at reduced size. It is then
		// re-encoded as JPEG at quality 100 into sCaptureUri's file, so the uploaded file is
		// always JPEG whatever the source format was.
		if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD) {
			if (resultCode == Activity.RESULT_OK) {
				Uri selectedImageUri = data.getData();
				if (selectedImageUri != null) {
					Log.d(TAG, "selectedImage: " + selectedImageUri.toString());
					String selectedImagePath = getRealFilePath(sActivity,
							selectedImageUri);
					Bitmap selectedImage = getAdjustedBitmap(selectedImagePath);
					if (selectedImage == null) {
						Log.e(TAG, "load image failed");
						setUploadResult(sUploadImageKey, false, "load image failed");
					} else {
						File tmpImageFile = new File(sCaptureUri.getPath());
						FileOutputStream fos = null;
						try {
							// createNewFile does nothing when the file exists; opening the stream
							// with append false truncates it.
							tmpImageFile.createNewFile();
							fos = new FileOutputStream(tmpImageFile, false);
							selectedImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						} catch (Exception e) {
							Log.e(TAG, "save selected image fail", e);
							setUploadResult(sUploadImageKey, false, e.getMessage());
							return;
						} finally {
							if (fos != null) {
								try {
									fos.close();
								} catch (IOException e) {
									Log.e(TAG, "close file output stream fail", e);
								}
							}
						}

						String mimeType = "image/jpeg";
						String imgPath = tmpImageFile.getPath();
						if (imgPath == null) {
							setUploadResult(sUploadImageKey, false, "no image path");
							return;
						}
						// Error is caught as well, so an OutOfMemoryError while decoding or
						// scaling becomes a FAIL result instead of ending the process.
						try {
							doUploadImage(imgPath, mimeType);
						} catch (Exception e) {
							setUploadResult(sUploadImageKey, false, "has an exception when uploading");
							e.printStackTrace();
						} catch (Error e) {
							setUploadResult(sUploadImageKey, false, "has an error when uploading");
							e.printStackTrace();
						}
					}
				}
			} else {
				// A cancelled or failed pick is recorded as FAIL with empty text.
				setUploadResult(sUploadImageKey, false, "");
			}
		} else if (requestCode == REQUEST_CODE_GETIMAGE_BYCAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					// The camera wrote straight into sCaptureUri, so that file goes to
					// doUploadImage without re-encoding.
					doUploadImage(sCaptureUri.getPath(), "image/jpeg");
				} catch (Exception e) {
					setUploadResult(sUploadImageKey, false, "has an exception when uploading");
					e.printStackTrace();
				} catch (Error e) {
					setUploadResult(sUploadImageKey, false, "has an error when uploading");
					e.printStackTrace();
				}
			} else {
				setUploadResult(sUploadImageKey, false, "");
			}
		} else if ((requestCode == REQUEST_CODE_GET_AND_SOLVE_IMAGE)) {
			// A missing result intent is treated as a cancel. "success" here only means the crop
			// screen was started; the cropped file is written later, in the crop branch.
			if (data != null) {
				String res = cropImageFromUri(data.getData());
				if (res.equals("OK")) {
					CommonInterfaces.sendMessageToLua(GET_AND_SOLVE_IMAGE_TAG, CommonInterfaces.MESSAGE_SUCCESS, "success", "");
				} else {
					CommonInterfaces.sendMessageToLua(GET_AND_SOLVE_IMAGE_TAG, CommonInterfaces.MESSAGE_FAILURE, "failure:" + res, "");
				}
			} else {
				CommonInterfaces.sendMessageToLua(GET_AND_SOLVE_IMAGE_TAG, CommonInterfaces.MESSAGE_FAILURE, "select image failed or user canceled", "");
			}
		} else if ((requestCode == REQUEST_CODE_CROP_AND_SOLVE_IMAGE) && resultCode == Activity.RESULT_OK) {
			try {
				// The crop output in the shared temp file is decoded again, reduced to screen size,
				// and written to the target file at cropImageRate quality.
				Bitmap bmp = getAdjustedBitmap(sCaptureUri.getPath());
				// sCropImageUri comes from the latest getAndSolveImage call.
				FileOutputStream output = new FileOutputStream(sCropImageUri.getPath());
				bmp.compress(Bitmap.CompressFormat.JPEG, cropImageRate, output);
				output.flush();
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if ((requestCode == REQUEST_CODE_GET_AND_SCALE_IMAGE)) {
			// The scale runs synchronously on this thread; scaleImageFromUri returns "OK" or an
			// exception message.
			if (data != null) {
				String res = scaleImageFromUri(data.getData());
				if (res.equals("OK")) {
					CommonInterfaces.sendMessageToLua(GET_AND_SCALE_IMAGE_TAG, CommonInterfaces.MESSAGE_SUCCESS, "success", "");
				} else {
					CommonInterfaces.sendMessageToLua(GET_AND_SCALE_IMAGE_TAG, CommonInterfaces.MESSAGE_FAILURE, "failure:" + res, "");
				}
			} else {
				CommonInterfaces.sendMessageToLua(GET_AND_SCALE_IMAGE_TAG, CommonInterfaces.MESSAGE_FAILURE, "select image failed or user canceled", "");
			}
		} else if ((requestCode == REQUEST_CODE_GET_AND_COMPRESS_IMAGE_STORAGE)) {
			if (data != null) {
				// A gallery URI is resolved to a file path before compressing.
				String path = getRealFilePath(sActivity, data.getData());
				String res = compressImageFromPath(path, compressImageSize, compressImagepath);
				if (res.equals("OK")) {
					CommonInterfaces.sendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterfaces.MESSAGE_SUCCESS, "success", "");
				} else {
					CommonInterfaces.sendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterfaces.MESSAGE_FAILURE, "failure:" + res, "");
				}
			} else {
				CommonInterfaces.sendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterfaces.MESSAGE_FAILURE, "select image failed or user canceled", "");
			}
		} else if (requestCode == REQUEST_CODE_GET_AND_COMPRESS_IMAGE_CAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				// sCaptureUriToCompress is a file: URI, so getRealFilePath simply returns its
				// path.
				String path = getRealFilePath(sActivity, sCaptureUriToCompress);
				String res = compressImageFromPath(path, compressImageSize, compressImagepath);
				if (res.equals("OK")) {
					CommonInterfaces.sendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterfaces.MESSAGE_SUCCESS, "success", "");
				} else {
					CommonInterfaces.sendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterfaces.MESSAGE_FAILURE, "failure:" + res, "");
				}
			} else {
				CommonInterfaces.sendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG, CommonInterfaces.MESSAGE_FAILURE, "select image failed or user canceled", "");
			}
		}
	}

	// Uploads the file as it is when it fits sUploadImageMaxBytes; otherwise it shrinks it first.
	// A missing file is recorded as FAIL straight away.
	private static void doUploadImage(String imgPath, String mimeType) throws Exception, Error {
		File imgFile = new File(imgPath);
		if (!imgFile.exists()) {
			Log.e(TAG, "image not exists: " + imgPath);
			setUploadResult(sUploadImageKey, false, "image path invalid");
			return;
		}
		// Example: with a limit of 200000 bytes and an 800000-byte file, the image is decoded at
		// most about screen size and encoded at quality 75. If that encode is 320000 bytes, zoom
		// is sqrt(200000/320000), about 0.79 per side, because JPEG size grows roughly with pixel
		// area.
		if (sUploadImageMaxBytes > 0 && imgFile.length() > sUploadImageMaxBytes) {
		    // 超出最大允许上传大小，需要压缩
			Bitmap bmp = getAdjustedBitmap(imgPath);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, output);
			if (output.size() <= sUploadImageMaxBytes) {
				// Fits after the first re-encode, so there is no rescale; doUploadBitmap encodes
				// the bitmap once more at the same quality.
				doUploadBitmap(bmp);
			} else {
				float zoom = (float) Math.sqrt((float) sUploadImageMaxBytes / output.size());
				Matrix matrix = new Matrix();
				matrix.setScale(zoom, zoom);
				Bitmap resultBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
				output.reset();
				resultBitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, output);
				// Each pass multiplies both sides by 0.9, which cuts the area to 81 percent, until
				// the encode fits the limit.
				while (output.size() > sUploadImageMaxBytes) {
					matrix.setScale(0.9f, 0.9f);
					resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, true);
					output.reset();
					resultBitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, output);
				}
				doUploadBitmap(resultBitmap);
			}
		} else {
			// Within the limit, or with no limit set: the original file is sent unchanged with the
			// caller's MIME type.
			upload(imgPath, mimeType, sUploadImageUrl, sUploadImageSessionKey, sUploadImageKey);
		}
	}

	// Writes the bitmap as JPEG into the fixed compressed temp file, then uploads it under the
	// current key. A failure to create or open the file is recorded as FAIL and nothing is sent.
	private static void doUploadBitmap(Bitmap bmp) {
		File imgFile = new File(sCompressedImageUri.getPath());
		try {
			imgFile.createNewFile();
		} catch (IOException e) {
			setUploadResult(sUploadImageKey, false, e.getMessage());
			return;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(imgFile, false);
			bmp.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, fos);
		} catch (FileNotFoundException e) {
			setUploadResult(sUploadImageKey, false, e.getMessage());
			return;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e(TAG, "close compressed image file fail", e);
				}
			}
		}
		upload(imgFile.getPath(), "image/jpeg", sUploadImageUrl, sUploadImageSessionKey, sUploadImageKey);
	}

	// Decodes twice: first only the bounds, then the pixels with inSampleSize set to a power of
	// two at least as large as the bigger image-to-screen ratio. Example: a 4000x3000 image on a
	// 1080x1920 display gives ratios 3.70 and 1.56. The scale climbs 1, 2, 4 and stops at 4, so
	// the decode is about 1000x750. A null path gives null.
	private static Bitmap getAdjustedBitmap(String imgPath) {
		Bitmap bmp = null;

		if (imgPath != null && imgPath != "") {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imgPath, opt);

			int picWidth = opt.outWidth;
			int picHeight = opt.outHeight;

			WindowManager windowManager = sActivity.getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();

			int scale = 1;
			opt.inSampleSize = scale;
			float widthRatio = (float) picWidth / screenWidth;
			float heightRatio = (float) picHeight / screenHeight;

			float adjustRatio = 1.0f;
			// An image within the screen in both dimensions keeps ratio 1, so it is decoded at
			// full size and never enlarged.
			if (widthRatio > 1.0f || heightRatio > 1.0f) {
				adjustRatio = widthRatio > heightRatio ? widthRatio : heightRatio;
			}

			// The doubling stops at the first power of two that is at least adjustRatio; the
			// decoder works best with powers of two.
			while (adjustRatio > scale) {
				scale = scale * 2;
			}
			opt.inSampleSize = scale;
			opt.inJustDecodeBounds = false;

			bmp = BitmapFactory.decodeFile(imgPath, opt);
		}

		return bmp;
	}

	// Starts the crop activity with aspect and output size taken from the crop settings. It
	// returns "OK" if the activity started, otherwise the exception message.
	private static String cropImageFromUri(Uri uri) {
		String result = "OK";
		try {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			// The width and height go in as the aspect pair, so 500 and 500 give a 1:1 crop.
			intent.putExtra("aspectX", cropImageWidth);
			intent.putExtra("aspectY", cropImageHeight);
			intent.putExtra("outputX", cropImageWidth);
			intent.putExtra("outputY", cropImageHeight);
			intent.putExtra("noFaceDetection", true); // no face detection
			// The crop is written to the shared temp file sCaptureUri, which the crop app can write,
			// instead of being returned in the result intent.
			intent.putExtra("return-data", false);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, sCaptureUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			sActivity.startActivityForResult(intent, REQUEST_CODE_CROP_AND_SOLVE_IMAGE);
		} catch (Exception e) {
			e.printStackTrace();
			result = e.getMessage();
		} catch (Error e) {
			e.printStackTrace();
			result = e.getMessage();
		}

		return result;
	}

	// Pick, crop and save chain. The target lives under the app's internal files directory, and
	// fileName may hold subdirectories, which are created here. An old file is deleted so a stale
	// one is not mistaken for a result. Exceptions here are only printed and no message is sent to
	// the tag.
	public static void getAndSolveImage(String tag, int cropWidth, int cropHeight, int rate, String fileName) {
		try {
			GET_AND_SOLVE_IMAGE_TAG = tag;

			File file = new File(sActivity.getFilesDir().getAbsolutePath(), fileName);
			File parentFile = new File(file.getParent());
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			if (file.exists()) {
				file.delete();
			}
			sCropImageUri = Uri.fromFile(file);

			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

			cropImageWidth = cropWidth;
			cropImageHeight = cropHeight;
			cropImageRate = rate;

			sActivity.startActivityForResult(intent, REQUEST_CODE_GET_AND_SOLVE_IMAGE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Decodes the picked image at most about screen size, scales it with one ratio for both sides,
	// and writes it to sScaleImageUri at scaleImageRate. It returns "OK" or the exception message.
	private static String scaleImageFromUri(Uri uri) {
		String result = "OK";
		String path = getRealFilePath(sActivity, uri);
		try {
			Bitmap bmp = getAdjustedBitmap(path);
			int picWidth = bmp.getWidth();
			int picHeight = bmp.getHeight();
			WindowManager windowManager = sActivity.getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();

			float widthRatio = 1.0f;
			float heightRatio = 1.0f;
			float tempRatio = 1.0f;

			// If the target is at least as large as the screen in either dimension, the ratio
			// stays 1 and the screen-bounded decode is saved as it is.
			if (scaleImageWidth >= screenWidth || scaleImageHeight >= screenHeight) {
			} else {
				widthRatio = (float) scaleImageWidth / picWidth;
				heightRatio = (float) scaleImageHeight / picHeight;

				// An image larger than the target on both sides uses the larger ratio, so it
				// covers the target: 1000x800 to 500x500 gives 0.625 and 625x500. Otherwise the
				// smaller ratio fits it inside: 400x800 gives 0.625 and 250x500.
				if (scaleImageWidth < picWidth && scaleImageHeight < picHeight) {
					tempRatio = widthRatio >= heightRatio ? widthRatio : heightRatio;
				} else {
					tempRatio = widthRatio <= heightRatio ? widthRatio : heightRatio;
				}
			}

			Matrix matrix = new Matrix();
			matrix.postScale(tempRatio, tempRatio);
			// filter false means the pixels are sampled without smoothing.
			bmp = Bitmap.createBitmap(bmp, 0, 0, picWidth, picHeight, matrix, false);
			FileOutputStream output = new FileOutputStream(sScaleImageUri.getPath());
			bmp.compress(Bitmap.CompressFormat.JPEG, scaleImageRate, output);
			output.flush();
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
			result = e.getMessage();
		} catch (Error e) {
			e.printStackTrace();
			result = e.getMessage();
		}

		return result;
	}

	// Same setup as getAndSolveImage, except that the pick goes straight to scaling with no crop
	// step.
	public static void getAndScaleImage(String tag, int scaleWidth, int scaleHeight, int rate, String fileName) {
		try {
			GET_AND_SCALE_IMAGE_TAG = tag;

			File file = new File(sActivity.getFilesDir().getAbsolutePath(), fileName);
			File parentFile = new File(file.getParent());
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			if (file.exists()) {
				file.delete();
			}
			sScaleImageUri = Uri.fromFile(file);

			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

			scaleImageWidth = scaleWidth;
			scaleImageHeight = scaleHeight;
			scaleImageRate = rate;

			sActivity.startActivityForResult(intent, REQUEST_CODE_GET_AND_SCALE_IMAGE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Turns a URI into a file path. A null URI gives null; a URI with no scheme or a file: scheme
	// gives its path; a content: URI is looked up in the media DATA column. Any other scheme, or
	// no matching row, gives null.
	public static String getRealFilePath(final Context context, final Uri uri) {
		if (null == uri)
			return null;
		final String scheme = uri.getScheme();
		String data = null;
		if (scheme == null)
			data = uri.getPath();
		else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			data = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri, new String[] { ImageColumns.DATA }, null, null, null);
			if (null != cursor) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(ImageColumns.DATA);
					if (index > -1) {
						data = cursor.getString(index);
					}
				}
				cursor.close();
			}
		}
		return data;
	}

	@SuppressWarnings("unused")
	private Uri getUri(String path) {
		Uri uri = null;
		if (path != null) {
			String path2 = Uri.decode(path);
			Log.d(TAG, "path2 is " + path2);
			ContentResolver cr = sActivity.getContentResolver();
			StringBuffer buff = new StringBuffer();
			buff.append("(").append(ImageColumns.DATA).append("=?").append(")");
			Cursor cur = cr.query(Media.EXTERNAL_CONTENT_URI, new String[] { ImageColumns._ID }, buff.toString(), new String[] { path2 }, null);
			int index = 0;
			for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
				index = cur.getColumnIndex(ImageColumns._ID);
				index = cur.getInt(index);
			}
			if (index == 0) {
				// nothing
			} else {
				Uri uri_temp = Uri.parse("content://media/external/images/media/" + index);
				Log.d(TAG, "uri_temp is " + uri_temp);
				if (uri_temp != null) {
					uri = uri_temp;
				}
			}
		}

		return uri;
	}

	// True if any public static method declared here has this name; overloads count, so "upload"
	// matches.
	public static boolean isMethodStaticAndPublic(String methodName) {
		boolean res = false;
		Method[] mts = UploadHelper.class.getDeclaredMethods();
		for (Method m : mts) {
			boolean isStatic = Modifier.isStatic(m.getModifiers());
			boolean isPublic = Modifier.isPublic(m.getModifiers());
			if (isStatic && isPublic) {
				if (m.getName().equals(methodName)) {
					res = true;
				}
			}
		}

		return res;
	}

	// Deletes any file already at path, then opens the gallery or the camera. An unknown
	// sourceType returns without sending a message and without storing the size or path.
	public static void getAndCompressImage(String tag, int sourceType, int compressSize, String path) {
		try {
			GET_AND_COMPRESS_IMAGE_TAG = tag;

			File file = new File(path);
			File parentFile = new File(file.getParent());
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			if (file.exists()) {
				file.delete();
			}

			int requestCode = 0;
			Intent intent = null;
			if (sourceType == IMAGE_FROM_STORAGE) {
				intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				requestCode = REQUEST_CODE_GET_AND_COMPRESS_IMAGE_STORAGE;
			} else if (sourceType == IMAGE_BY_CAMERA) {
			    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	            intent.putExtra(MediaStore.EXTRA_OUTPUT, sCaptureUriToCompress);
	            requestCode = REQUEST_CODE_GET_AND_COMPRESS_IMAGE_CAMERA;
			} else {
			    return;
			}

			// Stored only once a valid intent exists; onActivityResult reads them for either
			// compress request code.
			compressImagepath = path;
			compressImageSize = compressSize;
			sActivity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Returns "OK" or an error text. The image is always decoded through getAdjustedBitmap, so
	// even when no compression is needed the saved copy may be reduced to about screen size and is
	// re-encoded at quality 100.
	public static String compressImageFromPath(String originalPath, int compressSize, String newPath) {
		String result = "OK";
		try {
			File imgFile = new File(originalPath);
			if (!imgFile.exists()) {
				result = "no image file found when compressing:" + originalPath;
				return result;
			}

			Bitmap bmp = getAdjustedBitmap(originalPath);
			// compressSize is in kb of 1000 bytes, for example 100 means 100000 bytes; 0 or less
			// means no size target.
			if (compressSize <= 0 || imgFile.length() <= compressSize * 1000) {
                // 没要求压缩到多少或者图片不超的情况，维持原始分辨率
                result = saveBitmapToFile(bmp, newPath) ? result : "save image failed:" + newPath;
            } else {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
                if (output.size() <= compressSize * 1000) {
                    // 重新编码后已在目标大小内，不缩放
                    result = saveBitmapToFile(bmp, newPath) ? result : "save image failed:" + newPath;
                } else {
                    // Example: a target of 100000 bytes and a 400000-byte encode give zoom
                    // sqrt(0.25) = 0.5 per side.
                    float zoom = (float) Math.sqrt((float) (compressSize * 1000) / output.size());
                    Matrix matrix = new Matrix();
                    matrix.setScale(zoom, zoom);
                    Bitmap resultBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                    output.reset();
                    resultBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                    // Later passes shrink each side by 0.9 and encode at quality 99, not 100,
                    // until the encode fits the target; the saved file is then encoded again at
                    // quality 100.
                    while (output.size() > compressSize * 1000) {
                        matrix.setScale(0.9f, 0.9f);
                        resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, true);
                        output.reset();
                        resultBitmap.compress(Bitmap.CompressFormat.JPEG, 99, output);
                    }
                    result = saveBitmapToFile(resultBitmap, newPath) ? result : "save image failed:" + newPath;
                }
            }

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			result = e.getMessage();
		}
		return result;
	}

	// Writes the bitmap as JPEG at quality 100, creating parent directories and replacing any
	// existing file. Any exception makes it return false.
	private static boolean saveBitmapToFile(Bitmap bitmap,
			String newPath) {
		boolean result = true;
		try {
			File file = new File(newPath);
			File parentFile = new File(file.getParent());
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			if (file.exists()) {
				file.delete();
			}
			FileOutputStream output = new FileOutputStream(newPath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
			output.flush();
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	// Returns 1 on success and -1 on any exception or error. It always uses the smaller ratio, so
	// the image fits inside the target: 1000x800 to 500x500 gives 0.5 and 500x400. The ratio stays
	// 1 when the target is at least screen-sized in either dimension. Quality comes from
	// scaleImageRate, which the last getAndScaleImage call set, or 100.
	public static int scaleImageFromPath(String originalPath, int width, int height, String newPath) {
		int result = 1;
		try {
			File file = new File(newPath);
			File parentFile = new File(file.getParent());
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			if (file.exists()) {
				file.delete();
			}

			Bitmap bmp = getAdjustedBitmap(originalPath);
			int picWidth = bmp.getWidth();
			int picHeight = bmp.getHeight();
			WindowManager windowManager = sActivity.getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			int screenWidth = display.getWidth();
			int screenHeight = display.getHeight();

			float widthRatio = 1.0f;
			float heightRatio = 1.0f;
			float tempRatio = 1.0f;

			if (width >= screenWidth || height >= screenHeight) {
			} else {
				widthRatio = (float) width / picWidth;
				heightRatio = (float) height / picHeight;

				tempRatio = widthRatio <= heightRatio ? widthRatio : heightRatio;
			}

			Matrix matrix = new Matrix();
			matrix.postScale(tempRatio, tempRatio);
			bmp = Bitmap.createBitmap(bmp, 0, 0, picWidth, picHeight, matrix, false);
			FileOutputStream output = new FileOutputStream(newPath);
			bmp.compress(Bitmap.CompressFormat.JPEG, scaleImageRate, output);
			output.flush();
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
			result = -1;
		} catch (Error e) {
			e.printStackTrace();
			result = -1;
		}
		return result;
	}

	// files: JSON array of {name, path, type}; type falls back to defaultType
	public static void uploadFilesToServer(final String tag, String files, String defaultType, String uri, int timeout, String sessionKey) {
		// Every failure before the request is queued, such as bad JSON, a missing field or an
		// empty list, is caught below and reported to the tag as FAILURE.
		try {
			Log.d(UPLOAD_TAG, "start uploading");
			MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
			bodyBuilder.setType(MultipartBody.FORM);
			bodyBuilder.addFormDataPart("s", sessionKey);
			Log.d(UPLOAD_TAG, "body builder is initialized");
			JSONArray ja = new JSONArray(files);
			for (int i = 0; i < ja.length(); ++i) {
				// An array element that is not a JSON object throws a ClassCastException, which is
				// reported like any other failure.
				JSONObject jo = (JSONObject) ja.get(i);
				String name = jo.getString("name");
				String path = jo.getString("path");
				// optString returns an empty string for a missing key, so entries without a type
				// fall back to defaultType.
				String type = jo.optString("type");
				if (type.equals("")) {
					type = defaultType;
				}
				File f = new File(path);
				RequestBody rb = RequestBody.create(MediaType.parse(type), f);
				bodyBuilder.addFormDataPart(name, f.getName(), rb);
				Log.d(UPLOAD_TAG, "successfully added file :" + name + "->" + path);
			}
			// Checked after the loop, so an empty array "[]" is reported as a failure and nothing
			// is sent.
			if (ja.length() <= 0) {
				throw new Exception("there are no files selected to upload");
			}
			MultipartBody body = bodyBuilder.build();
			Log.d(UPLOAD_TAG, "files are parsed successfully from json");
			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(uri);
			requestBuilder.post(body);
			Request request = requestBuilder.build();
			Log.d(UPLOAD_TAG, "request body is built");

			// The write timeout is capped at 30 seconds, for example 60 becomes 30 and 10 stays
			// 10; only the write timeout changes.
			timeout = timeout > 30 ? 30 : timeout;

			// newBuilder keeps cli's connection pool and dispatcher while changing only the write
			// timeout.
			OkHttpClient client = cli.newBuilder().writeTimeout(timeout, TimeUnit.SECONDS).build();
			client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call arg0, IOException e) {
					Log.e(UPLOAD_TAG, "uploading files is failed in ok http");
					e.printStackTrace();
					CommonInterfaces.sendMessageToLua(tag, CommonInterfaces.MESSAGE_FAILURE, "FAILURE:" + e.getMessage(), "");
				}

				@Override
				public void onResponse(Call arg0, Response res) throws IOException {
				    // On HTTP 200 the full reply body is passed as the fourth argument of the
				    // success message.
				    if (res.code() == 200) {
				        Log.d(UPLOAD_TAG, "uploading files is successfull");
				        String result = res.body().string();
				        CommonInterfaces.sendMessageToLua(tag, CommonInterfaces.MESSAGE_SUCCESS, "SUCCESS", result);
				    } else {
				        Log.e(UPLOAD_TAG, "uploading files is failed in ok http, the http code is not 200");
	                    CommonInterfaces.sendMessageToLua(tag, CommonInterfaces.MESSAGE_FAILURE, "FAILURE http resonse code is not 200", "");
	                    res.close();
				    }
				}
			});
		} catch (Exception e) {
			Log.e(UPLOAD_TAG, "uploading files is failed");
			e.printStackTrace();
			CommonInterfaces.sendMessageToLua(tag, CommonInterfaces.MESSAGE_FAILURE, "FAILURE:" + e.getMessage(), "");
		}
	}

}

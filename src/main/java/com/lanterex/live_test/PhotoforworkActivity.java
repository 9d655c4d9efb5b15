/*
 * Takes a face photo in portrait mode, stores it, and sends it with a stored ID-card face image to
 * a face-compare service. onResume opens and configures the camera, sizing the preview to fit the
 * screen. A click on the preview starts auto focus, and on all but one device model a successful
 * focus sends message 1 to uiHandler, which takes the picture. The JPEG callback rotates and saves
 * the image, and unless AppState.skipCompare is set, a worker thread posts both images; the reply
 * then either goes to submitWorkerAuth or opens EndResultActivity. focusStarted keeps only one
 * focus-and-capture cycle running, and reply fields such as serverObjectId and compareResult carry
 * values from the compare thread into submitWorkerAuth.
 */
package com.lanterex.live_test;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanterex.live_test.net.SfrzHttp;
import com.lanterex.live_test.net.Util;
import com.lanterex.live_test.utils.AppSession;
import com.lanterex.live_test.utils.CameraSizeWrapper;
import com.lanterex.live_test.utils.ImageStorage;
import com.zhy.autolayout.AutoLayoutActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back button, the capture button and the preview, and as the
 * surface callback for the preview holder.
 */
public class PhotoforworkActivity extends AutoLayoutActivity implements OnClickListener,
		SurfaceHolder.Callback {
	private Camera camera;
	private Parameters cameraParameters;
	private Button backButton, captureButton;
	private SurfaceView previewSurface;
	private SurfaceHolder surfaceHolder;
	/**
	 * Set when a preview click starts focus, and cleared only by a failed focus or by
	 * resumeCapture.
	 */
	private boolean focusStarted = false;
	private Activity hostActivity;
	private String objectId;
	private String identityId;
	/**
	 * Filled from a compare reply only when its resultcode is 0, so it can hold a value from an
	 * earlier capture or stay null.
	 */
	private String serverObjectId;
	private String compareResult;
	private String compareScore;
	private String taskItems;
	private String idCard;

	/**
	 * Camera preview size in the camera's landscape orientation; startCamera sets it before
	 * computePreviewLayoutParams and selectBestSizes read it.
	 */
	public int previewWidth, previewHeight;
	private int screenWidth, screenHeight;

	/**
	 * The handler is created with the activity on the main thread, so takePicture runs there even
	 * though the focus callback sends the message.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				takePicture();
			}
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.preview:
			// The flag is cleared only when a focus or capture brings no result, so a click during
			// a focus cycle or a capture starts nothing.
			if (!focusStarted) {
				focusStarted = true;
				startAutoFocus();
			}
			break;
		case R.id.backbutton:
			finish();
			break;
		case R.id.capturebutton:
			// Sends a down event and then an up event, offset by 5 from the preview's left and top
			// edges, so the preview's own click handling, and with it the focusStarted check,
			// decides whether a capture starts.
			MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
					SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, previewSurface.getLeft() + 5,
					previewSurface.getTop() + 5, 0);

			previewSurface.dispatchTouchEvent(downEvent);

			MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
					SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, previewSurface.getLeft() + 5,
					previewSurface.getTop() + 5, 0);

			previewSurface.dispatchTouchEvent(upEvent);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);
		hostActivity = this;
		// phoneId goes into both network calls. The launching intent must carry extras with
		// idcard, idenid and objectid, because getExtras returns null when there are no extras.
		phoneId = Util.getPhoneID(this);
		Bundle bundle = getIntent().getExtras();
		idCard = bundle.getString("idcard");
		identityId = bundle.getString("idenid");
		objectId = bundle.getString("objectid");
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the preview callback before stopping and releasing the camera, and nulls the
		// field so that resumeCapture's null check skips it.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startCamera();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Needs the camera already opened by startCamera in onResume, because this
			// dereferences the field directly.
			camera.setPreviewDisplay(surfaceHolder);
		} catch (IOException exception) {
			exception.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Nulling the field makes the next onResume open a new camera in startCamera.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startCamera() {
		if (camera == null) {
			// Camera.open with no argument opens the first back-facing camera.
			camera = Camera.open();
		}

		cameraParameters = camera.getParameters();

		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		Size previewSize = chooseBestPreviewSize(cameraParameters,
				screenWidth, screenHeight);

		previewWidth = previewSize.width;
		previewHeight = previewSize.height;
		// Must follow the two assignments above, because the layout factor divides the screen size
		// by previewWidth and previewHeight.
		RelativeLayout.LayoutParams params = computePreviewLayoutParams(this);

		// Writes preview and picture sizes into cameraParameters before setParameters applies them
		// below.
		selectBestSizes(cameraParameters, previewWidth, previewHeight);
		cameraParameters.setJpegQuality(100);
		cameraParameters.setPictureFormat(ImageFormat.JPEG);
		// One device model keeps plain auto focus, and every other model focuses continuously
		// while previewing.
		if (!Build.MODEL.equals("KORIDY H30")) {
			cameraParameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		} else {
			cameraParameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
		}
		setCameraDisplayOrientation(camera);
		// Applied after setCameraDisplayOrientation, which on old SDKs only writes the rotation
		// into cameraParameters.
		camera.setParameters(cameraParameters);
		previewSurface.setLayoutParams(params);
		camera.cancelAutoFocus();
		camera.startPreview();
	}

	private void initViews() {
		ImageView mask = findViewById(R.id.mask);

		backButton = findViewById(R.id.backbutton);
		backButton.setOnClickListener(this);

		captureButton = findViewById(R.id.capturebutton);
		captureButton.setOnClickListener(this);

		previewSurface = findViewById(R.id.preview);
		previewSurface.setFocusable(true);
		previewSurface.setOnClickListener(this);
		previewSurface.setBackgroundColor(40);

		surfaceHolder = previewSurface.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		surfaceHolder.setKeepScreenOn(true);

		surfaceHolder.setFixedSize(176, 155);

		// Registering here lets surfaceCreated bind the camera once the surface exists.
		surfaceHolder.addCallback(this);
	}

	private void takePicture() {
		// Of the three callbacks, only jpegPictureCallback has a body.
		camera.takePicture(shutterCallback, rawPictureCallback, jpegPictureCallback);
	}

	ShutterCallback shutterCallback = new ShutterCallback() {
		@Override
		public void onShutter() {

		}
	};

	PictureCallback rawPictureCallback = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

		}
	};

	PictureCallback jpegPictureCallback = new PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Creates the photo directory, including any parent directories, when it is not
			// already a directory.
			File f = new File(IdentityConfig.photoDir);

			if (!f.isDirectory()) {
				f.mkdirs();
			}

			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			// The 90-degree turn matches the portrait display orientation. When rotation runs out
			// of memory, the unrotated bitmap comes back instead.
			final Bitmap dstbmp = rotateBitmap(bitmap, 90);

			// The file name is fixed, so each capture overwrites the previous face photo.
			ImageStorage.saveBitmap(dstbmp, IdentityConfig.photoDir + "IMG_FACE_PHOTO.jpg");
			// With skipCompare set, the activity closes right after saving and makes no network
			// call.
			if (AppState.skipCompare) {
				hostActivity.finish();
			} else {
				// The network call runs off the UI thread, and every toast and resumeCapture call
				// goes back through runOnUiThread.
				new Thread(new Runnable() {
					private String encryptedServerObjectId;

					@Override
					public void run() {
						// The ID-card face image must already be saved in the photo directory
						// under this name.
						Bitmap idCardFace = BitmapFactory.decodeFile(IdentityConfig.photoDir
								+ "IMG_IDCARD_FACE_PHOTO.jpg");
						String idCardStringBase64 = ImageStorage.encodeBase64(idCardFace);
						String imageStringBase64 = ImageStorage.encodeBase64(dstbmp);

						String faceCompareResult = SfrzHttp.postCompare(imageStringBase64,
								idCardStringBase64, phoneId, idCard);

						// postCompare returns "exception" on a network failure. The toast shows
						// and the activity stays open with the preview running again.
						if (faceCompareResult.equals("exception")) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(hostActivity, "网络异常", Toast.LENGTH_LONG).show();
									resumeCapture();
								}
							});
							return;
						}

						try {
							JSONObject faceJo = new JSONObject(faceCompareResult);
							String resultCode = faceJo.getString("resultcode");
							// Codes 0 and 5 both carry a comparison, and only code 0 also carries
							// an objectid. Any other code shows a toast and closes the activity.
							if (resultCode.equals("0") || resultCode.equals("5")) {
								if (resultCode.equals("0")) {
									serverObjectId = faceJo.getString("objectid");
								}
								compareResult = faceJo.getString("results");
								compareScore = faceJo.getString("comparcores");
								float suspectScore = 0.6f;
								// Only the branch for results "1" passes operateResult on, and
								// that branch has already turned it into "0". suspectScore is
								// always sent as the string "0.6".
								String operateResult = "1";
								// A non-integer "results" value throws NumberFormatException,
								// which the catch below answers like an unusable reply.
								if (Integer.parseInt(compareResult) == 1) {
									operateResult = "0";
								}
								// Results "1" counts as passed, and submitWorkerAuth then picks
								// the next screen. Any other value, such as "0", opens
								// EndResultActivity directly with an empty nexttime.
								if (compareResult.equals("1")) {
									submitWorkerAuth(operateResult, compareScore, String.valueOf(suspectScore));
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(hostActivity, "通过", Toast.LENGTH_LONG).show();
										}
									});
								} else {
									if (serverObjectId != null) {
										// Only a stored server objectid is encrypted, and
										// otherwise the objectid_aes extra is put as null.
										encryptedServerObjectId = AppSession.encrypt("00123456", serverObjectId);
									}
									taskItems = AppState.taskList.toString();
									String encryptedObjectId = AppSession.encrypt("00123456", objectId);
									Intent intent = new Intent(hostActivity, EndResultActivity.class);
									intent.putExtra("result", compareResult);
									intent.putExtra("nexttime", "");
									intent.putExtra("taskitems", taskItems);
									intent.putExtra("idcard", idCard);
									intent.putExtra("comparcores", compareScore);
									intent.putExtra("suspectsocore", String.valueOf(suspectScore));
									intent.putExtra("objectid_aes", encryptedServerObjectId);
									intent.putExtra("objectid_aes1", encryptedObjectId);
									intent.putExtra("idenid", identityId);
									startActivity(intent);
									hostActivity.finish();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(hostActivity, "未通过", Toast.LENGTH_LONG).show();
										}
									});
								}
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(hostActivity, "采像不通过，请重试", Toast.LENGTH_LONG)
												.show();
										hostActivity.finish();
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(hostActivity, "采像不通过，请重试", Toast.LENGTH_LONG).show();
									resumeCapture();
								}
							});
						}
					}
				}).start();
			}
			// This runs right after the compare thread starts; resumeCapture restarts the preview
			// when the comparison brings no result.
			camera.stopPreview();
		}
	};

	/**
	 * After a capture whose comparison brought no result, on the UI thread: the preview runs again
	 * and the next click on it focuses and captures.
	 */
	private void resumeCapture() {
		if (camera != null) {
			camera.startPreview();
		}
		focusStarted = false;
	}

	private void setCameraDisplayOrientation(Camera camera) {
		// API level 8 and later rotate the preview display. Earlier levels only set the JPEG
		// rotation in cameraParameters, which startCamera applies afterwards.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			camera.setDisplayOrientation(90);
		} else {
			cameraParameters.setRotation(90);
		}
	}

	private void startAutoFocus() {
		// Reads fresh parameters and switches to auto mode before autoFocus, because autoFocus
		// works in auto focus mode.
		cameraParameters = camera.getParameters();
		cameraParameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
		camera.setParameters(cameraParameters);
		camera.autoFocus(new AutoFocusCallback() {
			public void onAutoFocus(boolean success, Camera camera) {
				if (success) {
					// After a successful focus, continuous focus is restored and message 1 makes
					// uiHandler take the picture on the main thread.
					camera.cancelAutoFocus();
					if (!Build.MODEL.equals("KORIDY H30")) {
						cameraParameters = camera.getParameters();
						cameraParameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
						camera.setParameters(cameraParameters);
						uiHandler.sendEmptyMessage(1);
					} else {
						// On this model no message is sent, so no picture follows this focus.
						camera.cancelAutoFocus();
						cameraParameters = camera.getParameters();
						cameraParameters.setFocusMode(Parameters.FOCUS_MODE_AUTO);
						camera.setParameters(cameraParameters);
					}
				} else {
					// No capture follows a failed focus, so the next click may focus again.
					focusStarted = false;
				}
			}
		});
	}

	/**
	 * Set in onCreate. It also forms the request id as phoneId followed by the timestamp.
	 */
	private String phoneId = "";

	/**
	 * Posts the auth record on its own thread with both object ids encrypted, and the reply picks
	 * the next screen: resultcode 0 opens EndResultActivity, and any other code shows a toast and
	 * opens ResultActivity. A JSON error or any other exception is only logged, and the activity
	 * stays open.
	 */
	private void submitWorkerAuth(final String result,
			final String compareScore, final String suspectScore) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String timestamp = Util.getStampTime();
				try {
					AppState.customerName = "示例客户";
					taskItems = AppState.taskList.toString();
					String encryptedServerObjectId = AppSession.encrypt(
							"00123456", serverObjectId);
					String encryptedObjectId = AppSession.encrypt(
							"00123456", objectId);
					String nexttime = "";
					String submitWorkerAuthResult = SfrzHttp
							.postSubmitWorkerAuth(phoneId, phoneId
									+ timestamp, AppState.operatorId,
									AppState.customerName, idCard,
									encryptedObjectId, result, "0", compareScore,
									suspectScore, encryptedServerObjectId, taskItems,
									timestamp);
					JSONObject jo = new JSONObject(submitWorkerAuthResult);
					String resultCode = jo.getString("resultcode");
					if (resultCode.equals("0")) {
						// nexttime is read only when the operate result is "0" and the reply has
						// that key; otherwise it stays empty.
						if (result.equals("0") && jo.has("nexttime")) {
							nexttime = jo.getString("nexttime");
						}
						Intent intent = new Intent(hostActivity,
								EndResultActivity.class);
						intent.putExtra("result", compareResult);
						intent.putExtra("nexttime", nexttime);
						intent.putExtra("taskitems", taskItems);
						intent.putExtra("idcard", idCard);
						intent.putExtra("comparcores", compareScore);
						intent.putExtra("suspectsocore", suspectScore);
						intent.putExtra("objectid_aes", encryptedServerObjectId);
						intent.putExtra("objectid_aes1", encryptedObjectId);
						intent.putExtra("idenid", identityId);
						startActivity(intent);
						hostActivity.finish();
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(hostActivity, "信息提交失败",
										Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(hostActivity,
										ResultActivity.class);
								startActivity(intent);
								hostActivity.finish();
							}
						});
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Returns 1280x720 whenever it is supported; otherwise it sorts the supported list in place
	 * and returns the first entry, and an empty list makes get(0) throw. Example, on a 720x1280
	 * screen without 1280x720: the ratio is 1.778, a 1920x1080 size scores 0, and 640x480 scores
	 * (1.778 - 1.333) * 1000 = 444, so 1920x1080 comes first.
	 */
	public static Camera.Size chooseBestPreviewSize(Camera.Parameters params, final int width, final int height) {
		List<Size> supportPreSize = params.getSupportedPreviewSizes();

		for (Size s : supportPreSize) {
			if (s.height == 720 && s.width == 1280) {
				return s;
			}
		}
		// closest aspect ratio to the screen first, larger width breaks ties; camera sizes are
		// landscape, so a portrait screen is compared by its long side over its short side
		final float screenRatio = Math.max(width, height) / (float) Math.min(width, height);
		Collections.sort(supportPreSize, new Comparator<Size>() {
			@Override
			public int compare(Size o1, Size o2) {
				// Scaling by 1000 and truncating makes ratios within 0.001 of each other tie, so
				// width decides between them.
				int w1 = (int) (Math.abs(o1.width / (float) o1.height - screenRatio) * 1000);
				int w2 = (int) (Math.abs(o2.width / (float) o2.height - screenRatio) * 1000);
				// Aspect-ratio distance dominates because it is shifted into the high bits, and
				// larger width breaks ties. Example: a 1080x1920 screen has ratio 1.778, as does a
				// 1920x1080 size, which gives a key of (0 << 16) - 1920.
				return (w1 << 16) - o1.width - ((w2 << 16) - o2.width);
			}
		});

		return supportPreSize.get(0);
	}

	/**
	 * Fits the rotated preview inside the screen and centers it. Example: a 1080x1920 screen with
	 * a 1280x720 preview gives factor min(1080/720, 1920/1280) = 1.5, so the view is 1080 wide and
	 * 1920 tall. The constructor takes width first, which is why the height value is passed first.
	 */
	public RelativeLayout.LayoutParams computePreviewLayoutParams(Activity activity) {
		// the preview is rotated by 90 degrees, so width and height are swapped
		float factor = Math.min(screenWidth * 1.0f / previewHeight, screenHeight * 1.0f
				/ previewWidth);
		int surfaceViewHeight = (int) (previewHeight * factor);
		int surfaceViewWidth = (int) (previewWidth * factor);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				surfaceViewHeight, surfaceViewWidth);

		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		return params;
	}

	/**
	 * Handles preview sizes and picture sizes in HashMap order. An exact width x height match is
	 * set directly. Otherwise, if the size set in params differs, it takes the minimum
	 * CameraSizeWrapper that is at least the target on both sides. sizeDiff is the sum of both
	 * side differences, so 1920x1080 against 1280x720 gives 640 + 360 = 1000.
	 */
	private void selectBestSizes(Camera.Parameters params, int width, int height) {
		Map<String, List<Size>> cameraSizes = new HashMap<>();
		cameraSizes.put("typePreview", params.getSupportedPreviewSizes());
		cameraSizes.put("typePicture", params.getSupportedPictureSizes());
		for (Iterator<Map.Entry<String, List<Size>>> iterMethod = cameraSizes.entrySet().iterator(); iterMethod
				.hasNext();) {
			Map.Entry<String, List<Size>> entry = iterMethod.next();
			List<Size> sizes = entry.getValue();
			if (sizes == null || sizes.isEmpty()) {
				continue;
			}
			List<CameraSizeWrapper> wrapCameraSizes = new ArrayList<>(sizes.size());
			for (Size s : sizes) {
				CameraSizeWrapper wrapSize = new CameraSizeWrapper();
				wrapSize.setWidth(s.width);
				wrapSize.setHeight(s.height);
				wrapSize.setSizeDiff(Math.abs(s.width - width) + Math.abs(s.height - height));
				if (s.width == width && s.height == height) {
					if ("typePreview".equals(entry.getKey())) {
						params.setPreviewSize(s.width, s.height);
					}
					else if ("typePicture".equals(entry.getKey())) {
						params.setPictureSize(s.width, s.height);
					}
					Log.d("activity", "best size: width=" + s.width + ";height=" + s.height);
					break;
				}
				wrapCameraSizes.add(wrapSize);
			}
			Log.d("activity", "wrapCameraSizes.size()=" + wrapCameraSizes.size());
			Camera.Size s = null;
			if ("typePreview".equals(entry.getKey())) {
				s = params.getPreviewSize();
			}
			else if ("typePicture".equals(entry.getKey())) {
				s = params.getPictureSize();
			}
			// The search runs when the current size differs in width or height.
			if (s != null && (s.width != width || s.height != height)) {
				CameraSizeWrapper bestSize = Collections.min(wrapCameraSizes);
				// Drops each candidate that is smaller than the target on either side. When none
				// is large enough, the list empties and Collections.min throws
				// NoSuchElementException.
				while (bestSize.getWidth() < width || bestSize.getHeight() < height) {
					// remove small size
					wrapCameraSizes.remove(bestSize);
					bestSize = Collections.min(wrapCameraSizes);
				}
				Log.d("activity", "best min size: width=" + bestSize.getWidth() + ";height=" + bestSize.getHeight());
				if ("typePreview".equals(entry.getKey())) {
					params.setPreviewSize(bestSize.getWidth(), bestSize.getHeight());
				}
				else if ("typePicture".equals(entry.getKey())) {
					params.setPictureSize(bestSize.getWidth(), bestSize.getHeight());
				}
			}
			// Removing through the iterator is allowed during iteration; the map is local, so this
			// only empties it.
			iterMethod.remove();
		}
	}

	/**
	 * Returns a rotated copy and recycles the source. When createBitmap runs out of memory, it
	 * returns the source unchanged and not recycled. The identity check keeps the source from
	 * being recycled when createBitmap hands back the same bitmap.
	 */
	public static Bitmap rotateBitmap(Bitmap srcBmp, int degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap dstBmp = null;
		try {
			dstBmp = Bitmap.createBitmap(srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {

		}
		if (dstBmp == null) {
			dstBmp = srcBmp;
		}
		if (srcBmp != dstBmp) {
			srcBmp.recycle();
		}
		return dstBmp;
	}
}

/*
 * Takes a still photo after autofocus and hands the host a cropped portrait JPEG. capturePhoto
 * starts autofocus, and when focusing ends the callback resets two flags and calls takePicture.
 * The JPEG callback then decodes the image, rotates it 90 degrees, crops a vertically centred band
 * of full width and recompresses it for the picture listener. The flags link the takePicture
 * failure path to the JPEG callback so that a failure is reported once and a pending picture is
 * skipped. The preview callback here only unregisters itself.
 */
package jp.belmevo.mnbpo.mynumberbpo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;

public class CameraShotView extends CameraView {
	private static String logTag = CameraShotView.class.getSimpleName();

	protected PictureResultListener listener;
	// takePicture でエラーが発生したかどうか
	protected Boolean pictureError;
	// 撮影処理中かどうか
	protected Boolean capturing;
	// フォーカス後に写真を撮影する
	protected Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		// Runs whether or not focusing succeeded; the success flag is not checked.
		public void onAutoFocus(boolean success, Camera camera) {
			logger.debug("start");

			try {
				// 撮影前にフラグをリセットする
				capturing = pictureError = false;
				// The raw callback is null, so pictureCallback receives the compressed image.
				camera.takePicture(shutterCallback, null, pictureCallback);
			} catch (Exception ex) {
				logger.error(ex.getMessage());
				pictureError = true;
				if (!capturing) {
					if (errorListener != null) errorListener.onError(ex);
				}
			} catch (OutOfMemoryError oom) {
				logger.error(oom.getMessage());
				pictureError = true;
				if (!capturing) {
					if (errorListener != null) errorListener.onError(oom);
				}
			}

			logger.debug("end");
		}
	};

	// プレビュー時のコールバック
	// プレビューコールバックを解除するのみ
	protected Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		public void onPreviewFrame(byte[] imageData, Camera camera) {
			logger.debug("start");

			try {
				camera.setPreviewCallback(null);
			} catch (Exception ex) {
				logger.error(ex.getMessage());
				if (errorListener != null) errorListener.onError(ex);
			} catch (OutOfMemoryError oom) {
				logger.error(oom.getMessage());
				if (errorListener != null) errorListener.onError(oom);
			}

			logger.debug("end");
		}
	};

	// シャッター時の処理（何もしない）
	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
		}
	};

	// 写真を取得すると呼び出される
	// 写真の処理後、親コントロールの登録したメソッドを呼ぶ
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] imageData, Camera camera) {
			logger.debug("start");
			// takePicture でエラーが発生していた場合は処理しない
			if (pictureError) {
				logger.debug("takePicture error.");
				pictureError = false;
				return;
			}

			// 撮影処理中
			capturing = true;

			try {

				camera.setPreviewCallback(null);

				camera.getParameters().getSupportedPictureSizes();

				// カメラの向きを取得
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(0, info);

				// カメラから取得した画像サイズを取得する
				int pictWidth = camera.getParameters().getPictureSize().width;
				int pictHeight = camera.getParameters().getPictureSize().height;
				logger.debug(String.format("camera.getParameters: (%d, %d)", pictWidth, pictHeight));

				// ディスプレイのサイズを取得
				WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				Display disp = manager.getDefaultDisplay();
				Point size = new Point();
				disp.getSize(size);
				int dispWidth = size.x;
				// Display height less the extraHeight measured by the base class; here it feeds
				// only the logged fit size below.
				int dispHeight = size.y - extraHeight;

				float dispAspect = (float) dispHeight / dispWidth;
				logger.debug(String.format("displayWidth/Height: (%d, %d), %f:1", dispWidth, dispHeight, dispAspect));

				// 取得した画像を一度Bitmapに変換する
				Bitmap bmpImage = decodeBitmap(imageData, pictWidth, pictHeight);
				logger.debug(String.format("bmpImage: (%d, %d)", bmpImage.getWidth(), bmpImage.getHeight()));

				// 90度回転する
				Matrix matrix = new Matrix();
				matrix.setRotate(90);

				// A 90-degree rotation swaps the sides, so the result is pictHeight wide and
				// pictWidth tall.
				Bitmap bmpRotated = Bitmap.createBitmap(bmpImage, 0, 0, bmpImage.getWidth(), bmpImage.getHeight(), matrix, true);
				logger.debug(String.format("bmpRotated: (%d, %d)", bmpRotated.getWidth(), bmpRotated.getHeight()));

				// Each intermediate bitmap is recycled as soon as the next one exists, freeing its
				// pixels before the next large allocation; an OutOfMemoryError is caught below.
				recycleBitmap(bmpImage);
				System.gc();
				logger.debug("recycle: bmpImage");

				float pictAspect = (float) pictWidth / pictHeight;
				logger.debug(String.format("pictWidth/Height(before): (%d, %d), %f:1", pictHeight, pictWidth, pictAspect));

				// 表示領域に合わせたサイズ（ログ出力のみ）
				int fitWidth = pictWidth;
				int fitHeight = pictHeight;
				if (dispAspect > pictAspect) {
					fitHeight = (int)(pictWidth / dispAspect);
				} else {
					fitWidth = (int)(pictHeight * dispAspect);
				}
				logger.debug(String.format("pictWidth/Height(after): (%d, %d)", fitHeight, fitWidth));

				/* 回転後の画像の中央部分を切り抜く */
				int clipHeight = (int)(pictHeight * 0.711);
				int clipWidth = pictHeight;
				int clipTop = 0;
				int clipLeft = (pictWidth - clipHeight) / 2;
				logger.debug(String.format("crop: (%d, %d) -> (%d, %d)", clipTop, clipLeft, clipWidth, clipHeight));

				// Throws when clipHeight exceeds pictWidth; the exception goes to the error
				// listener.
				Bitmap bitmapCropped = Bitmap.createBitmap(bmpRotated, clipTop, clipLeft, clipWidth, clipHeight);
				logger.debug(String.format("bmpCropped: (%d, %d)", bitmapCropped.getWidth(), bitmapCropped.getHeight()));

				recycleBitmap(bmpRotated);
				System.gc();
				logger.debug("recycle: bmpRotated");

				// JPEGに変換して親にバイト配列を渡す
				ByteArrayOutputStream jpegImage = new ByteArrayOutputStream();
				bitmapCropped.compress(Bitmap.CompressFormat.JPEG, 100, jpegImage);
				byte[] resultBytes = jpegImage.toByteArray();
				if (resultBytes == null) {
					logger.error("resultBytes is null");
					throw new RuntimeException("resultBytes is null");
				}
				logger.debug(String.format("resultBytes size: %d", resultBytes.length));

				recycleBitmap(bitmapCropped);
				System.gc();
				logger.debug("recycle: bmpCropped");

				if (listener != null) {
					// The width and height passed are those of the cropped image, pictHeight by
					// clipHeight.
					listener.onPictureReady(resultBytes, pictHeight, clipHeight);
				}
			} catch (Exception ex) {
				logger.error(ex.getMessage());
				if (errorListener != null) errorListener.onError(ex);
			} catch (OutOfMemoryError oom) {
				logger.error(oom.getMessage());
				if (errorListener != null) errorListener.onError(oom);
			}
			logger.debug("end");
		}

	};

	// カメラからの写真取得成功時のリスナ
	public interface PictureResultListener {
		void onPictureReady(byte[] pictByte, int width, int height);
	}

	public CameraShotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		logger.init(context, logTag);
	}

	public CameraShotView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		logger.init(context, logTag);
	}

	@Override
	protected Camera.PreviewCallback getPreviewCallBack() {
		logger.debug("call");
		return previewCallback;
	}

	protected Bitmap decodeBitmap(byte[] dat, int pictWidth, int pictHeight) {
		logger.debug("start");

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.outWidth = pictWidth;
		opt.outHeight = pictHeight;

		Bitmap bitmap = BitmapFactory.decodeByteArray(dat, 0, dat.length, opt);
		logger.debug("end");
		return bitmap;
	}

	// 写真を撮る
	public void capturePhoto() {
		logger.debug("start");

		// Retries each second until autofocus starts or camera is cleared, blocking the caller; it
		// returns at once when no camera is set. The photo arrives later through the callbacks.
		while (camera != null) {
			try {
				startAutoFocus(autoFocusCallback);
				break;
			 } catch (Exception | OutOfMemoryError ex) {
				logger.error(ex.getMessage());
				waitMillis(1000);
			}
		}

		logger.debug("end");
	}

	protected void recycleBitmap(Bitmap im) {
		if (im != null) {
			im.recycle();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cleared before the base teardown so a late picture is not delivered after detach.
		listener = null;
		super.onDetachedFromWindow();
	}

	// アクティビティでのリスナ登録
	public void setOnCameraListener(PictureResultListener l) {
		logger.debug("start");

		this.listener = l;

		logger.debug("end");
	}

	// このビューからの終了保護
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		logger.debug("start");

		super.surfaceDestroyed(holder);

		if (listener != null) {
			listener = null;
		}

		logger.debug("end");
	}
}

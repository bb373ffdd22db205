/*
 * Scans QR codes from the camera preview. Each autofocus run started with the inherited
 * focusCallback hands one preview frame to the preview callback here. That callback cuts a centred
 * square out of the frame's luminance data and gives it to the ZXing QR reader. Decoded text stops
 * the preview and goes to the result listener. A failed decode, or a decode with no listener set,
 * waits a second and starts autofocus again, so scanning repeats until a code is read.
 */
package jp.belmevo.mnbpo.mynumberbpo.view;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.Reader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class CameraQRView extends CameraView {
	private static String logTag = CameraQRView.class.getSimpleName();

	// プレビュー時のコールバック
	// プレビューデータを読み込んでQRコードを解析する
	protected Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		// QRコード検出時はQRデータを文字列として結果リスナに渡す
		// エラー時はエラーリスナに渡す
		public void onPreviewFrame(byte[] imageData, Camera camera) {
			logger.debug("start");

			try {
				// Clears any repeating preview callback; another frame only arrives after
				// autofocus registers a one-shot callback again.
				camera.setPreviewCallback(null);

				// カメラの向きを取得
				Camera.CameraInfo info = new Camera.CameraInfo();
				// Reads info for camera id 0, not for the camera passed in; if that camera is
				// front-facing, the luminance source mirrors the frame horizontally.
				Camera.getCameraInfo(0, info);

				// カメラのプレビューサイズを取得
				int prevWidth = camera.getParameters().getPreviewSize().width;
				int prevHeight = camera.getParameters().getPreviewSize().height;
				boolean isReverse = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

				// ディスプレイのサイズを取得
				WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				Display disp = manager.getDefaultDisplay();
				Point size = new Point();
				disp.getSize(size);
				int dispWidth = size.x;
				int dispHeight = size.y - extraHeight;

				// The display ratio is height over width and the preview ratio is width over
				// height, because the landscape preview is shown rotated 90 degrees.
				double dispAspect = (double) dispHeight / dispWidth;
				logger.debug(String.format("displayWidth/Height: (%d, %d), %f:1", dispHeight, dispWidth, dispAspect));
				double prevAspect = (double) prevWidth / prevHeight;
				logger.debug(String.format("prevWidth/Height(before): (%d, %d), %f:1", prevWidth, prevHeight, prevAspect));

				// 表示領域に合わせたプレビューサイズ
				int fitWidth = prevWidth;
				int fitHeight = prevHeight;
				// Example: a 1080x1920 display (1.778) and a 1280x960 preview (1.333) take this
				// branch, so fitHeight = (int)(1280 / 1.778) = 720 and fitWidth stays 1280.
				if (dispAspect > prevAspect) {
					fitHeight = (int)(prevWidth / dispAspect);
				} else {
					fitWidth = (int)(prevHeight * dispAspect);
				}
				logger.debug(String.format("prevWidth/Height(after): (%d, %d)", fitWidth, fitHeight));

				// 読み込み領域 = ガイド枠を含む範囲
				int reHeight = (int)(fitHeight * 0.8);
				int reWidth = reHeight;
				int reTop = (prevHeight - reHeight) / 2;
				int reLeft = (prevWidth - reWidth) / 2;
				logger.debug(String.format("read: (%d, %d) -> (%d, %d)", reLeft, reTop, reLeft + reWidth, reTop + reHeight));
				// A crop that does not fit inside the frame makes this constructor throw, which
				// reaches the outer catch rather than the retry path.
				PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(imageData, prevWidth, prevHeight, reLeft, reTop, reWidth, reHeight, isReverse);
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

				// QRコードリーダーにビットマップを渡してデコードする
				// うまくいかない場合は例外発生
				Reader reader = new QRCodeReader();
				try {
					logger.debug("decode");
					// decode throws when no code is found or it cannot be read, sending control to
					// the retry below.
					String result = reader.decode(bitmap).getText();
					logger.info("result:" + result);
					// A null callback refocuses without requesting another frame, so scanning
					// stops here.
					startAutoFocus(null);
					camera.stopPreview();

					// リスナが登録されていれば結果を渡す
					if (listener != null) {
						camera.setPreviewCallback(null);
						listener.onQrDecoded(result);
					} else {
						// リスナがない場合は再度QRコードの検出を試みる
						logger.debug("mListener is null");

						// Sleeps on the thread delivering frames; focusCallback then registers
						// this callback for one more frame.
						waitMillis(1000);
						startAutoFocus(focusCallback);
					}
				} catch (Exception e) {
					// うまくQRコードが読み取れない場合は再度QRコードの検出を試みる
					logger.debug("QR: decode fail.");

					// 1秒待ってから再度オートフォーカスを開始する
					waitMillis(1000);
					startAutoFocus(focusCallback);
				}
			} catch (Exception ex) {
				logger.error(ex.getMessage());
				if (errorListener != null) {
					errorListener.onError(ex);
				}
			} catch (OutOfMemoryError oom) {
				logger.error(oom.getMessage());
				if (errorListener != null) {
					errorListener.onError(oom);
				}
			}
			logger.debug("end");
		}

	};

	// QRコード検出成功時のリスナ
	public interface QrResultListener {
		public void onQrDecoded(String resultMsg);
	}
	protected QrResultListener listener;

	public CameraQRView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		logger.init(context, logTag);
	}

	public CameraQRView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		logger.init(context, logTag);
	}

	// アクティビティでのリスナ登録
	public void setOnCameraListener(QrResultListener l) {
		logger.debug("start");

		this.listener = l;

		logger.debug("end");
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cleared before the base teardown so a later decode is not delivered after detach.
		listener = null;

		super.onDetachedFromWindow();
	}

	// プレビューコールバックプロパティ
	@Override
	protected Camera.PreviewCallback getPreviewCallBack() { return previewCallback; }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		logger.debug("start");

		super.surfaceChanged(holder, format, width, height);

		logger.debug("start auto focus");

		// Retries each second until autofocus starts or camera becomes null, blocking the calling
		// thread; nothing is started if no camera is set.
		while (camera != null) {
			try {
				startAutoFocus(this.focusCallback);
				break;
			} catch (Exception | OutOfMemoryError ex) {
				logger.error(ex.getMessage());
				waitMillis(1000);
			}
		}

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

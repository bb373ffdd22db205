/*
 * Base camera preview surface shared by the QR and still-photo views. The host sets a camera,
 * marks the preview display pending and registers the holder callback. Each surfaceChanged then
 * stops the preview, picks picture and preview sizes, and lays the view out to cover the screen
 * area without stretching. It then turns the display 90 degrees and restarts the preview.
 * onMeasure records extraHeight, which layout and the subclasses subtract, and focusCallback
 * passes one preview frame to the subclass callback after each autofocus.
 */
package jp.belmevo.mnbpo.mynumberbpo.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import util.ActivityLogger;

public abstract class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	private static String logTag = CameraView.class.getSimpleName();
	// エラー時のリスナ
	// 親コントロールに対し、重大エラーを伝播する際に使用される
	public interface CameraErrorListener {
		void onError(Throwable e);
	}
	/**
	 * Supplied by setCamera and may be null; startAutoFocus and the subclasses' capture loops need
	 * it set.
	 */
	protected Camera camera = null;
	protected SurfaceHolder holder = null;
	protected Context context = null;
	/**
	 * Set by markPreviewDisplayPending; surfaceChanged attaches the holder to the camera only
	 * while it is true, then clears it.
	 */
	protected boolean previewDisplayPending = false;
	protected CameraErrorListener errorListener = null;
	/**
	 * Chosen in setCameraSizes and zero until then; layoutPreview derives the preview ratio from
	 * both.
	 */
	protected int previewHeight = 0;
	protected int previewWidth = 0;
	/**
	 * Full display height minus the measured view height, recomputed on every measure.
	 */
	protected int extraHeight = 0;
	protected int topInset = 0;

	// フォーカス完了時にプレビューコールバックを設定する
	protected Camera.AutoFocusCallback focusCallback = new Camera.AutoFocusCallback() {
		// Ignores the success flag; a one-shot callback delivers only the next frame, so each
		// autofocus run yields at most one frame.
		public void onAutoFocus(boolean success, Camera camera) {
			logger.debug("start");

			// プレビューデータのコールバックを登録する
			camera.setOneShotPreviewCallback(getPreviewCallBack());

			logger.debug("end");
		}
	};

	protected ActivityLogger logger;

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		logger = new ActivityLogger(context, logTag);
	}

	public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		logger = new ActivityLogger(context, logTag);
	}

	// フォーカスイベント登録関数
	protected void startAutoFocus(Camera.AutoFocusCallback focusCallback) {
		logger.debug("start");

		// Cancels any focus in progress before starting a new one; a null callback focuses with
		// nothing called back.
		this.camera.cancelAutoFocus();
		this.camera.autoFocus(focusCallback);

		logger.debug("end");
	}

	// 次回の surfaceChanged でプレビュー表示先を設定するフラグ
	public void markPreviewDisplayPending() {
		this.previewDisplayPending = true;
	}

	protected void layoutPreview(int width, int height, int dispWidth, int dispHeight) {
		int realHeight = dispHeight - extraHeight;
		double newAspect;
		double prevAspect;
		int viewWidth = dispWidth;
		int viewHeight = realHeight;

		// Calculate bounds for the camera preview
		// without stretching the aspect ratio.

		newAspect = (double) realHeight / dispWidth;
		// previewWidth/previewHeight describe the landscape camera image, so its ratio is compared
		// with a portrait height-over-width ratio.
		prevAspect = (double) previewWidth / previewHeight;

		// The view takes the preview ratio and overflows the area on one axis, centred, so part of
		// it lies off the edges. Example: a 1080x1920 display with extraHeight 0 and a 1280x960
		// preview give 1.778 > 1.333, so viewWidth = 1920 / 1.333 = 1440 and left = (1080 - 1440)
		// / 2 = -180.
		if (newAspect > prevAspect) {
			viewWidth = (int) (realHeight / prevAspect);
		} else {
			viewHeight = (int) (dispWidth * prevAspect);
		}

		logger.debug(String.format("SurfaceView size: (%d, %d) -> (%d, %d)", dispWidth, realHeight, viewWidth, viewHeight));
		int left = (dispWidth - viewWidth) / 2;
		int top = (realHeight - viewHeight) / 2;
		this.layout(left, top, left + viewWidth, top + viewHeight);
	}

	// SurfaceHolderのコールバック登録
	public void registerHolderCallback() {
		// The surface callbacks below only reach this view after this call.
		this.holder = getHolder();

		logger.debug("add SurfaceHolder callback");

		// SurfaceViewに自分自身を登録
		holder.addCallback(this);
	}

	// エラーリスナの解放
	public void releaseErrorListener() {
		logger.debug("start");

		logger.debug("release camera listener");

		if (errorListener != null) {
			errorListener = null;
		}

		logger.debug("end");
	}

	// 終了処理
	public void release() {
		logger.debug("start");

		// 自身のエラーリスナリリース
		releaseErrorListener();

		logger.debug("remove SurfaceHolder callback");

		// holder is set only by registerHolderCallback, which must run first; afterwards no
		// surface callbacks arrive.
		holder.removeCallback(this);
		holder = null;

		errorListener = null;

		logger.debug("end");
	}

	// 指定ミリ秒だけスレッドを停止する
	protected void waitMillis(int millis) {
		logger.debug("start");

		logger.debug(String.format("thread wait: %d", millis));

		try {
			// Blocks the calling thread; an interrupt is logged and ends the wait early.
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			logger.debug(String.format("thread wait exception: %s", ex.getMessage()));
		}

		logger.debug("end");
	}

	// プレビューコールバックプロパティ
	protected abstract Camera.PreviewCallback getPreviewCallBack();

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

		this.setMeasuredDimension(width, height);

		// ディスプレイ上の全高の取得
		// 全高とSurfaceViewの高さの差分をセット
		WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display disp = manager.getDefaultDisplay();
		Point size = new Point();
		disp.getSize(size);

		// The space the view does not fill is removed from later aspect and layout calculations.
		extraHeight = size.y - height;

		// ウィンドウの表示領域の上端を取得
		Rect insets = new Rect();

		getWindowVisibleDisplayFrame(insets);
		topInset = insets.top;
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
	}

	// 画像サイズなどの調整
	public void setCameraParameters(Camera c) {
		logger.debug("start");

		// カメラパラメータからプレビュー画像、写真のサイズを取得
		Camera.Parameters p = c.getParameters();

		// プレビュー時、静止画時のサイズをセットする
		setCameraSizes(p);

		// Called by surfaceChanged after stopPreview, since Android rejects a preview size change
		// while the preview runs.
		c.setParameters(p);

		logger.debug("end");
	}

	protected void setCameraSizes(Camera.Parameters p) {
		logger.debug("start");

		Camera.Size prevSize;
		Camera.Size pictSize;

		List<Camera.Size> sizes = p.getSupportedPictureSizes();
		// Sorted largest area first by SizeComparator.
		Collections.sort(sizes, new SizeComparator());

		int pictWidth;
		int pictHeight;
		int prevWidth;
		int prevHeight;


		for (Camera.Size item : sizes) {
			double aspect = (double) item.width / item.height;
			logger.debug(String.format("Support picture size: (%d, %d), aspect: %f", item.width, item.height, aspect));
		}

		// アスペクト比1.3以上で高さ1,500px以上のうち最も小さいサイズを選ぶ
		// 見つからない場合は一番大きいサイズ
		pictSize = sizes.get(0);

		// From largest to smallest, sizes with ratio under 1.3 are skipped. Each wider size at
		// least 1500 tall replaces the choice, until the first wider size under 1500 stops the
		// loop. Example: 4000x3000, 3264x2448, 2592x1944, 1920x1080 selects 2592x1944. If the
		// first wide size is already under 1500, the largest size is kept, whatever its ratio. An
		// empty list throws at get(0).
		for (Camera.Size item : sizes) {
			double aspect = (double) item.width / item.height;
			logger.debug(String.format("Check picture size: (%d, %d), aspect: %f", item.width, item.height, aspect));
			if (aspect < 1.3) {
				continue;
			}
			if (item.height < 1500) {
				logger.debug("Picture size selected.");
				break;
			}
			pictSize = item;
		}

		pictWidth = pictSize.width;
		pictHeight = pictSize.height;

		logger.debug(String.format("set pictWidth/Height: (%d, %d)", pictWidth, pictHeight));

		p.setPictureSize(pictWidth, pictHeight);

		// サポートされているプレビュー画像サイズを取得する（大きい順）
		sizes = p.getSupportedPreviewSizes();
		Collections.sort(sizes, new SizeComparator());

		// サポートされている画像サイズのログ
		for (Camera.Size item : sizes) {
			double aspect = (double) item.width / item.height;
			logger.debug(String.format("Support preview size: (%d, %d), aspect: %f", item.width, item.height, aspect));
		}

		// アスペクトが同じものを見つける
		// 見つからない場合は一番大きいサイズ
		prevSize = sizes.get(0);

		// Takes the largest preview size within 0.1 of the picture ratio. For example, for
		// 2592x1944 (1.333), 1440x1080 wins over a larger 1920x1080 (1.778).
		for (Camera.Size item : sizes) {
			double prevAspect = (double) item.width / item.height;
			double pictAspect = (double) pictSize.width / pictSize.height;
			logger.debug(String.format("Check preview size: (%d, %d), prevAspect: %f, pictAspect: %f", item.width, item.height, prevAspect, pictAspect));
			if (Math.abs(pictAspect - prevAspect) < 0.1) {
				prevSize = item;
				logger.debug("Picture size selected.");
				break;
			}
		}

		prevWidth = prevSize.width;
		prevHeight = prevSize.height;

		logger.debug(String.format("set prevWidth/Height: (%d, %d)", prevWidth, prevHeight));

		p.setPreviewSize(prevWidth, prevHeight);

		// レイアウトのセットしなおし
		this.requestLayout();

		// layoutPreview, called right after this in surfaceChanged, reads these values.
		previewHeight = prevHeight;
		previewWidth = prevWidth;

		logger.debug("end");
	}

	// アクティビティ側リスナ登録
	public void setOnCameraErrorListener(CameraErrorListener cel) {
		logger.debug("start");
		this.errorListener = cel;
		logger.debug("end");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		logger.debug("start");

		try {
			// カメラが設定されるまで何もしない
			if (camera != null) {
				// フラグが立っている場合のみプレビュー表示先を設定する
				if (previewDisplayPending) {
					camera.setPreviewDisplay(holder);
					previewDisplayPending = false;
				}

				// The preview stays stopped if any step before startPreview fails, and the failure
				// is reported.
				camera.stopPreview();

				// ディスプレイサイズを取得する
				WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				Display disp = manager.getDefaultDisplay();
				Point size = new Point();
				disp.getSize(size);

				setCameraParameters(camera);
				layoutPreview(width, height, size.x, size.y);

				logger.debug("set orientation");

				// Fixed rotation for a portrait display; device rotation is not consulted.
				camera.setDisplayOrientation(90);

				logger.debug("start preview");

				camera.startPreview();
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

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		logger.debug("start");
		logger.debug("end");
	}

	// このビューからの終了保護
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		logger.debug("start");

		// エラーリスナリリース
		releaseErrorListener();

		logger.debug("end");
	}

	// 面積の大きい順に並べる
	protected class SizeComparator implements Comparator<Camera.Size> {
		@Override
		public int compare(Camera.Size o1, Camera.Size o2) {
			// Orders by int area, largest first; equal areas keep their prior order because
			// Collections.sort is stable.
			int ar1 = o1.width * o1.height;
			int ar2 = o2.width * o2.height;
			return ar1 > ar2 ? -1 : (ar1 == ar2 ? 0 : 1);
		}
	}
}

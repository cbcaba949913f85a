/*
 * Hosts the recording engine in a bound service and gives it a tiny overlay SurfaceView, so
 * recording keeps a surface with no activity on screen. onCreate adds the overlay window first and
 * then creates the engine on its own HandlerThread looper. Clients in the same process get the
 * instance through the binder and read the engine and holder from it. onDestroy exits the engine
 * and removes the overlay.
 */
package com.torvivio.lib.blackbox.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.torvivio.lib.blackbox.BlackboxEngine;
import com.torvivio.lib.blackbox.log.Log;
import com.torvivio.lib.blackbox.mediarecorder.MediaRecorderEngine;

public class BlackboxService extends Service {
	
	static final String TAG = "blackbox-service";

	private BlackboxEngine mBlackboxEngine;

	// UI
	private SurfaceHolder mHolder;
	private WindowManager mWindowManager;
	private View mView;

	/**
	 * Returns the service object directly, so it works only for clients in the same process.
	 */
	public class BlackboxServiceBinder extends Binder {
		public BlackboxService getService() {
			return BlackboxService.this;
		}
	}

	/**
	 * Holder of the overlay surface; Blackbox switches the engine to it for background recording.
	 */
	public SurfaceHolder getSurfaceHolder() {
		return mHolder;
	}

	public BlackboxEngine getBlackboxEngine() {
		return mBlackboxEngine;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		Log.t(TAG, "[+] onCreate()");

		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		prepareSurface();

		createBlackboxEngine();
		Log.t(TAG, "[-] onCreate()");
	}

	@Override
	public void onDestroy() {
		// exit releases the engine and quits the looper thread started in onCreate.
		if (mBlackboxEngine != null) {
			mBlackboxEngine.exit();
		}
		releaseSurface();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new BlackboxServiceBinder();

	/**
	 * The engine runs on the looper of a dedicated HandlerThread, keeping its work off the main
	 * thread.
	 */
	private void createBlackboxEngine() {
		if (mBlackboxEngine == null) {
			HandlerThread thread = new HandlerThread("blackbox_thread");
			thread.start();
			
			mBlackboxEngine = new MediaRecorderEngine(this, thread.getLooper());
			
			if (mBlackboxEngine == null) {
				thread.getLooper().quit();
			}
		}
	}

	/**
	 * At density 2.0, the 4 dp surface is 8 px, so width is 9 and x is -9, putting the window's
	 * left edge one pixel further left than the surface is wide.
	 */
	private WindowManager.LayoutParams getLayoutParams() {
		int width = dp2pixcels(4) + 1;
		int x = width * -1;
		int y = 0;

		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, x, y,
				WindowManager.LayoutParams.TYPE_PHONE,
				getWindowManagerLayoutFlags(), PixelFormat.TRANSPARENT);

		wlp.gravity = Gravity.LEFT | Gravity.TOP;

		return wlp;
	}

	private int getWindowManagerLayoutFlags() {
		int flags = 0;

		// Not focusable keeps the overlay from taking key input, and no-limits allows the negative
		// x offset.
		flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_DITHER;

		return flags;
	}

	/**
	 * Guarded by mView, so the overlay is added once; the callbacks only log surface events.
	 */
	private void prepareSurface() {
		if (mView == null) {
			WindowManager.LayoutParams wlp = getLayoutParams();

			RelativeLayout relativeLayout = new RelativeLayout(this);
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			relativeLayout.setLayoutParams(rlp);

			SurfaceView surface = new SurfaceView(this);
			rlp = new RelativeLayout.LayoutParams(dp2pixcels(4), dp2pixcels(4));
			surface.setLayoutParams(rlp);
			relativeLayout.addView(surface);

			// mHolder Callback 설정
			mHolder = surface.getHolder();
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mHolder.addCallback(new SurfaceHolder.Callback() {

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					Log.d(TAG, "--> surfaceDestroyed()");
				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					Log.d(TAG, "--> surfaceCreated()");
				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
					Log.d(TAG, "--> surfaceChanged()");
				}

			});

			mView = relativeLayout;
			mWindowManager.addView(mView, wlp);
		}
	}

	/**
	 * Clearing mView makes a second call a no-op.
	 */
	private void releaseSurface() {
		if (mView != null) {
			mWindowManager.removeView(mView);
			mView = null;
			Log.d(TAG, "releaseSurface()");
		}
	}

	/**
	 * Multiplies dp by display density and truncates: 4 dp gives 8 px at density 2.0 and 6 px at
	 * 1.5.
	 */
	private int dp2pixcels(int dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				metrics);
	}
}

/*
 * Turns accelerometer readings into shake and rotation callbacks for an activity. Callers set an
 * OnShakeListener, call resume to register with the sensor service, and call pause to unregister.
 * Between those calls, each sensor event is remapped to the current display rotation and
 * classified into one of four rotation angles. Events are sampled at most once every 100 ms to
 * measure how fast the summed axes changed. Three fast samples in a row, each within 300 ms of the
 * previous one, raise onShake, and shakes are reported at most once per second.
 */
package com.miretra.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

public class ShakeListener implements SensorEventListener {
	/**
	 * Minimum scaled speed for a sample to count as a forceful movement; the formula is in
	 * onSensorChanged.
	 */
	private static final int FORCE_THRESHOLD = 500;
	/**
	 * Times in milliseconds: samples are taken only when more than TIME_THRESHOLD has passed, the
	 * count of forceful samples resets after SHAKE_TIMEOUT without one, and shakes are reported no
	 * closer than SHAKE_DURATION apart.
	 */
	private static final int TIME_THRESHOLD = 100;
	private static final int SHAKE_TIMEOUT = 300;
	private static final int SHAKE_DURATION = 1000;
	private static final int SHAKE_COUNT = 3;
	private SensorManager mSensorMgr;
	/**
	 * Axis values from the previous accepted sample; the first comparison is made against these -1
	 * starting values.
	 */
	private float mLastX = -1.0f, mLastY = -1.0f, mLastZ = -1.0f;
	private float mNowX = -1.0f, mNowY = -1.0f, mNowZ = -1.0f;
	private long mLastForce;
	private long mLastTime;
	private long mLastShake;
	private Activity mActivity;
	private int mShakeCount = 0;
	private OnShakeListener mShakeListener;
	private Sensor accelerometer;
	/**
	 * Last angle passed to setRotation; it starts at 0, so a first reading of 0 raises no
	 * callback.
	 */
	private int rotation;

	public static final int FLICK_LEFT = 0;
	public static final int FLICK_RIGHT = 1;
	public static final int FLICK_UP = 2;
	public static final int FLICK_DOWN = 3;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// ignore
	}

	public interface OnShakeListener {
		public void onShake();

		public void onFlick(int direction, float deltaX, float deltaY, float deltaZ);

		public void onRotationChange(int rotation);
	}

	public ShakeListener(Activity activity) {
		mActivity = activity;
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	/**
	 * Must run before any events arrive. Throws UnsupportedOperationException when there is no
	 * sensor service, or when registration is refused, in which case it unregisters first.
	 */
	public void resume() {
		mSensorMgr = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
		if (mSensorMgr == null) {
			throw new UnsupportedOperationException("Sensors not supported");
		}
		accelerometer   = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		boolean supported = mSensorMgr.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		if (!supported) {
			mSensorMgr.unregisterListener(this, accelerometer);
			throw new UnsupportedOperationException("Accelerometer not supported");
		}
	}

	public void pause() {
		if (mSensorMgr != null) {
			mSensorMgr.unregisterListener(this, accelerometer);
			// Clearing the manager makes a second pause call do nothing.
			mSensorMgr = null;
		}
	}
	
	/**
	 * Raises onShake directly, bypassing the detection thresholds and counters.
	 */
	public void triggerShake() {
		if (mShakeListener != null) {
			mShakeListener.onShake();
		}
	} 

	@Override
	public void onSensorChanged(SensorEvent event) {	
		// Ignores events from any sensor other than the one registered in resume.
		if (event.sensor == accelerometer) {
			long now = System.currentTimeMillis();

			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// map the sensor axes according to the current display rotation
			int orientation = mActivity.getWindowManager().getDefaultDisplay().getRotation();
			// At ROTATION_90 the axes stay as read; the other cases rotate them so that x and y
			// are in the frame used by the angle checks below.
			if (orientation == Surface.ROTATION_0) {
				float oldX = x;
				x = y;
				y = -oldX;
			} else if (orientation == Surface.ROTATION_180) {
				float oldX = x;
				x = -y;
				y = oldX;
			} else if (orientation == Surface.ROTATION_270) {
				x = -x;
				y = -y;
			}

			// derive the device rotation from the gravity direction
			if (x > 4 && y < 4) {
				setRotation(0);
			} else if (x < 4 && y > 4) {
				setRotation(90);
			} else if (x < -4 && y < 4) {
				setRotation(180);
			} else if (x > -4 && y < -4) {
				setRotation(270);
			}


			// A gap over SHAKE_TIMEOUT since the last forceful sample restarts the count, so only
			// movements in quick succession add up.
			if (now - mLastForce > SHAKE_TIMEOUT) {
				mShakeCount = 0;
			}

			if ((now - mLastTime) > TIME_THRESHOLD) {
				long diff = now - mLastTime;
				mNowX = x;
				mNowY = y;
				mNowZ = z;

				// Sums the three axes, so opposing changes on different axes cancel out; diff is
				// always over 100 ms here, so the summed change must be over 5 to exceed the 500
				// threshold.
				float speed = Math.abs(mNowX + mNowY + mNowZ - mLastX - mLastY - mLastZ) / diff * 10000;
				// Example: a summed change of 10 over 150 ms gives 10 / 150 * 10000 ≈ 667, which
				// counts; a change of 6 over 150 ms gives 400, which does not.
				if (speed > FORCE_THRESHOLD) {
					// The count rises on every forceful sample, even while the one-second gap
					// blocks a report, and resets once a shake is reported. Example: forceful
					// samples at 0, 150 and 300 ms reach a count of 3 and fire if the last shake
					// was more than 1000 ms ago.
					if ((++mShakeCount >= SHAKE_COUNT) && (now - mLastShake > SHAKE_DURATION)) {
						mLastShake = now;
						mShakeCount = 0;
						
						if (mShakeListener != null) {
							mShakeListener.onShake();
						}
					}
					mLastForce = now;
				}
				// The reference time and values update on every accepted sample, whether forceful
				// or not.
				mLastTime = now;
				mLastX = mNowX;
				mLastY = mNowY;
				mLastZ = mNowZ;
			}
		}
	}

	/**
	 * Notifies the listener only when the angle differs from the stored one, then stores it either
	 * way.
	 */
	public void setRotation (int rotation) {
		if (rotation != this.rotation) {
			if (mShakeListener != null) {
				mShakeListener.onRotationChange(rotation);
			}
		}

		this.rotation = rotation;
	}
	
	public int getRotation() {
		return rotation;
	}
}

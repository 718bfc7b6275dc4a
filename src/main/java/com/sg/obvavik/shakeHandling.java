/*
 * Turns accelerometer readings into shake events for an OnShakeListener, passing the axis with the
 * largest reading. resume registers this object with the sensor service and pause unregisters it.
 * onSensorChanged samples at most every 100 ms and counts a sample whose speed exceeds
 * FORCE_THRESHOLD as a hit. After two hits no more than 500 ms apart it fires, at most once per
 * second. isShakeEnabled and FORCE_THRESHOLD are static, so every instance shares them; while
 * disabled, the next event pauses the detector.
 */
package com.sg.obvavik;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class shakeHandling implements SensorEventListener {

	public static int FORCE_THRESHOLD = 1000;
	private static final int TIME_THRESHOLD = 100;
	private static final int SHAKE_TIMEOUT = 500;
	private static final int SHAKE_DURATION = 1000;
	private static final int SHAKE_COUNT = 2;

	private SensorManager mSensorMgr;
	private float mLastX=-1.0f, mLastY=-1.0f, mLastZ=-1.0f;
	private long mLastTime;
	private long mLastShake;
	private long mLastForce;
	private int mShakeCount = 0;
	private OnShakeListener mShakeListener;
	private Context mContext;
	public boolean running = false;
	public boolean supported = true;
	private Sensor mSensor=null;
	public static boolean isShakeEnabled = true;

	public shakeHandling(Context context) {
		mContext = context;
		resume();
	}

	/**
	 * Does not register with the sensor; the caller must call resume to start detection.
	 */
	public shakeHandling(Context context, OnShakeListener listener, boolean enable) {
		mContext = context;
		mShakeListener = listener;
		isShakeEnabled = enable;
		// Restores the shared default threshold, which another instance or caller may have
		// changed.
		if(isShakeEnabled) FORCE_THRESHOLD = 1000;
	}
	
	public void switchShakeDetector(boolean enable) {
		isShakeEnabled = enable;
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mShakeListener = listener;
	}

	/**
	 * running becomes true even when registration fails or there is no accelerometer, so later
	 * calls do not retry. A device with no accelerometer returns false.
	 */
	public boolean resume() {
		if (!running && supported && isShakeEnabled) {
			running = true;
			mSensorMgr = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
			if (mSensorMgr == null) {
				throw new UnsupportedOperationException("Sensors not supported");
			}
			if(mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!=null)
			{
				// success! we have an accelerometer
				mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			}

			if(mSensor!=null)
			{
				supported = mSensorMgr.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
			else
			{
				supported = false;
			}
			if (!supported) {
				mSensorMgr.unregisterListener(this);
				return supported;
			}
		}
		return supported;
	}

	public void pause() {
		running = false;
		// Dropping the manager makes the next resume fetch it again; supported keeps its value, so
		// a device that failed is not retried.
		if (mSensorMgr != null) {
			mSensorMgr.unregisterListener(this);
			mSensorMgr = null;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }


	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;
		float[] values = event.values;
		if(!isShakeEnabled) {
			pause();
			return;
		}
		long now = System.currentTimeMillis();
		// Hits more than 500 ms apart start a new count.
		if ((now - mLastForce) > SHAKE_TIMEOUT) {
			mShakeCount = 0;
		}
		// Samples within 100 ms of the last accepted one are ignored and do not update the stored
		// values.
		if ((now - mLastTime) > TIME_THRESHOLD) {
			long diff = now - mLastTime;
			// Change in the sum of the axes per elapsed millisecond, scaled by 10000. Example: a
			// change of 15 over 120 ms gives 1250, above the default 1000. The first sample is
			// compared with -1 values and a time of 0, so its huge diff keeps the speed near 0.
			float speed = Math.abs(values[0] + values[1] + values[2] - mLastX - mLastY - mLastZ) / diff * 10000;
			int type = 0;
			// The axis with the strictly largest magnitude wins; on a tie type stays 0.
			if (Math.abs(values[0]) > Math.abs(values[1]) && Math.abs(values[0]) > Math.abs(values[2])) type = 0;
			if (Math.abs(values[1]) > Math.abs(values[0]) && Math.abs(values[1]) > Math.abs(values[2])) type = 1;
			if (Math.abs(values[2]) > Math.abs(values[0]) && Math.abs(values[2]) > Math.abs(values[1])) type = 2;
			if (Math.abs(speed) > FORCE_THRESHOLD) {
				// A hit that reaches the count fires only if more than a second has passed since
				// the last fired shake; otherwise the count keeps growing.
				if ((++mShakeCount >= SHAKE_COUNT) && (now - mLastShake > SHAKE_DURATION)) {
					mLastShake = now;
					mShakeCount = 0;
					if (mShakeListener != null) {
						mShakeListener.onShake(type);
					}
				}
				mLastForce = now;
			}
			mLastTime = now;
			mLastX = values[0];
			mLastY = values[1];
			mLastZ = values[2];
		}
	}


	public interface OnShakeListener {
		public void onShake(int type);
	}
	
}

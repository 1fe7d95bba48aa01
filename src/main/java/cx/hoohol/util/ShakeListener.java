/*
 * Turns accelerometer readings into shake events for one OnShakeListener. resume registers this
 * object with the sensor service and pause unregisters it; onSensorChanged ignores readings while
 * no manager is held. Readings closer than TIME_THRESHOLD ms to the last accepted one are skipped,
 * an accepted reading that swings hard against the previous one counts as a step, and enough steps
 * in quick succession call onShake.
 */
package cx.hoohol.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeListener implements SensorEventListener
{
  private static final String TAG = "ShakeListener";

  /**
   * Milliseconds: at least SHAKE_DURATION between two reported shakes, at most SHAKE_TIMEOUT
   * between steps of one shake, and at least TIME_THRESHOLD between sampled readings.
   */
  private static final int SHAKE_DURATION = 700;
  private static final int SHAKE_TIMEOUT  = 300;
  private static final int TIME_THRESHOLD = 50;

  private OnShakeListener mShakeListener;
  private Context mContext;
  private SensorManager mSensorMgr;
  private int mFinalShakeCount = 3;
  private float mForceThreshold = 1.05f;
  private long mLastTime;
  private long mLastShake;
  private long mLastForce;
  private float ddx0 = 0f, ddy0 = 0f, ddz0 = 0f;
  private int mShakeCount = 0;

  public interface OnShakeListener
  {
    public void onShake();
  }

  public ShakeListener(Context context)
  {
    mContext = context;
  }

  public void setOnShakeListener(OnShakeListener listener)
  {
    mShakeListener = listener;
  }

  public void setForceThreshold(float threshold)
  {
    mForceThreshold = threshold;
  }

  public void setShakeCount(int count)
  {
    mFinalShakeCount = count;
  }

  public void resume() throws UnsupportedOperationException
  {
    // A second call while registered does nothing; if the accelerometer cannot be registered the
    // manager is dropped, so a later resume tries again, and UnsupportedOperationException is
    // thrown.
    if (mSensorMgr == null) {
      mSensorMgr = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);

      if (mSensorMgr == null) {
        throw new UnsupportedOperationException("Sensors not supported");
      }

      boolean supported = mSensorMgr.registerListener(this,
          mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
      if (!supported) {
        mSensorMgr.unregisterListener(this,
            mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        mSensorMgr = null;
        throw new UnsupportedOperationException("Accelerometer not supported");
      }
    }
  }

  public void pause()
  {
    if (mSensorMgr != null) {
      mSensorMgr.unregisterListener(this,
          mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
      mSensorMgr = null;
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy)
  {
  }

  @Override
  public void onSensorChanged(SensorEvent event)
  {
    if (mSensorMgr == null) {
      return;
    }

    if (event.sensor == mSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)) {
      long now = System.currentTimeMillis();

      // A gap over 300 ms since the last step restarts the count: steps at 0, 250 and 600 ms leave
      // the count at 1 after the third.
      if ((now - mLastForce) > SHAKE_TIMEOUT) {
        mShakeCount = 0;
      }

      if ((now - mLastTime) > TIME_THRESHOLD) {
        {
          final float ddx1 = event.values[0];
          final float ddy1 = event.values[1];
          final float ddz1 = event.values[2];
          // a step needs a dot product with the previous sample below g^2
          // and a squared magnitude above threshold * g^2
          final float ddSgn = ddx1 * ddx0 + ddy1 * ddy0 + ddz1 * ddz0
              - SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH;
          final float ddSumSq = event.values[0] * event.values[0] +
              event.values[1] * event.values[1] + event.values[2] * event.values[2];
          // With the default threshold of 1.05 the squared magnitude must exceed about 1.05 * 96.2
          // = 101, roughly 10 m/s², just above resting gravity.
          if (ddSgn < 0 && ddSumSq > (mForceThreshold *
              SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH)) {
            Log.v(TAG, "Shake_Step");
            // Steps that reach the count within 700 ms of the last shake do not fire and the count
            // is not reset, so it keeps growing until a later step passes the time check.
            if ((++mShakeCount >= mFinalShakeCount) && (now - mLastShake > SHAKE_DURATION)) {
              Log.v(TAG, "Shaking now!");
              mLastShake = now;
              mShakeCount = 0;
              if (mShakeListener != null) {
                mShakeListener.onShake();
              }
            }
            mLastForce = now;
          }
        }
        // The previous reading and time advance only here, so the dot product compares readings at
        // least 50 ms apart.
        mLastTime = now;
        ddx0 = event.values[0];
        ddy0 = event.values[1];
        ddz0 = event.values[2];
      }
    }
  }
}

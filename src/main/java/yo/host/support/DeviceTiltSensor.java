/*
 * Turns accelerometer readings into a smoothed two-axis tilt vector and a shake signal. setEnabled
 * decides whether the listener is registered at all, and setActive picks the sampling rate and
 * whether tilt is computed; both end in updateRegistration, which re-registers on each change.
 * Every reading feeds shake detection. Only active readings are low-pass filtered, turned into
 * roll and pitch angles, mapped to a range around plus or minus pi/2 and handed to setTilt.
 * getTilt hands out the stored Point2 itself, and both tilt methods are synchronized so a read
 * does not overlap a write.
 */
package yo.host.support;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import rs.lib.Engine;
import rs.lib.display.Point2;
import rs.lib.event.EventDispatcher;

/**
 Device motion events, includes tilt and shake detection.
 */
public class DeviceTiltSensor {
    // tolerances that suppress too small tilt changes
    private float toleranceX = 0.01f;
    /**
     * A change is dropped only when both axes move less than their tolerance; a large enough move
     * on either axis updates the whole vector.
     */
    private float toleranceY = 0.05f;
    private SensorEventListener sensorListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onSensorChanged(SensorEvent event) {
            float[] values = event.values;
            updateShakeDetection(values);
            if (active) {
                float x = values[0];
                // This default mapping, used for ROTATION_0 and ROTATION_180, takes roll from
                // values[0] and pitch from values[2], the axis through the screen.
                float y = values[2];
                // In the landscape rotations the device's y axis lies horizontal, so roll comes
                // from values[1], with its sign set by which way the device is turned.
                switch (display.getRotation()) {
                case Surface.ROTATION_90:
                    x = -values[1];
                    y = values[2];
                    break;
                case Surface.ROTATION_270:
                     x = values[1];
                     y = values[2];
                     break;
                }
                // Dividing by standard gravity scales each axis to about -1..1, the domain of
                // asin.
                x /= 9.8f;
                y /= 9.8f;
                // Exponential smoothing: new = 0.05*raw + 0.95*previous. NaN means there is no
                // previous value, so the first reading after enabling is taken as is. Example: a
                // previous 0.5 and a raw 1.0 give 0.525.
                if (!Float.isNaN(filteredX)) {
                    x = 0.05f * x + (1.0f - 0.05f) * filteredX;
                    y = 0.05f * y + (1.0f - 0.05f) * filteredY;
                }
                filteredX = x;
                filteredY = y;

                float rollX = (float) Math.asin(-x);
                // Strong acceleration can push x outside -1..1, where asin returns NaN; the angle
                // is then set to ±pi/2 with the sign opposite to x, matching asin(-x).
                if (Float.isNaN(rollX)) rollX = x < 0 ? (float) Math.PI / 2 : -(float) Math.PI / 2;
                float pitchY = (float) Math.asin(y);
                if (Float.isNaN(pitchY)) pitchY = (float) Math.PI / 2;

                // 50 degrees in radians
                float maxRollr = 0.87266463f;
                // Roll under 45 degrees is doubled, so 20 degrees reads as 40. Anything beyond 45
                // saturates to ±90 degrees and is then clamped to the 50-degree limit.
                if (Math.abs(rollX) < Math.PI / 4) {
                    rollX *= 2;
                }
                else {
                    rollX = rollX > 0 ? (float) Math.PI / 2 : -(float) Math.PI / 2;
                }
                if (rollX > maxRollr) rollX = maxRollr;
                if (rollX < -maxRollr) rollX = -maxRollr;
                // Maps the clamped roll to ±pi/2. For example, 25 degrees of real roll doubles to
                // 50 and gives exactly pi/2.
                float x1 = (float) (rollX / maxRollr * Math.PI / 2);

                // 20 and 80 degrees in radians
                float minPitchr = 0.34906584f;
                float maxPitchr = 1.3962634f;
                if (pitchY < minPitchr) pitchY = minPitchr;
                // A pitch of 20 degrees or less gives -pi/4, 50 gives 0 and 80 gives pi/4. Pitch
                // above 80 has no upper clamp, so 90 degrees gives pi/3.
                float y1 = (float) (((pitchY - minPitchr) / (maxPitchr - minPitchr) - 0.5) * Math.PI / 2);

                setTilt(x1, y1);
            }
        }

        private void updateShakeDetection(float[] values) {
            long time = System.currentTimeMillis();
            final long timeLimit = 500;
            // Hits more than 500 ms apart do not add up, so the two hits needed must come within
            // half a second of each other.
            if (time - lastShakeTime > timeLimit) shakeCount = 0;
            long sampleDelta = 100;
            if (time - lastSampleTime > sampleDelta) {
                long dt = time - lastSampleTime;
                // Compares the sum of the y and z axes with the previous reading, scales the
                // change per millisecond by 10000 and tests it against 350. Example: a 4 m/s² jump
                // over 110 ms gives about 364, which counts as a hit.
                float dy = Math.abs(values[1]+values[2] - lastAcceleration[1]-lastAcceleration[2]);
                float dif = dy / dt * 10000;
                float triggerLevel = 350;
                if (dif > triggerLevel) {
                    shakeCount++;
                    // A shake fires after two hits and at most once per second; the counter resets
                    // on firing, so the next shake needs two fresh hits.
                    if (shakeCount >= 2 && time - lastTriggerTime > 1000) {
                        lastTriggerTime = time;
                        shakeCount = 0;
                        shakeSignal.dispatch(null);
                    }
                    lastShakeTime = time;
                }
                lastSampleTime = time;
            }
            // The previous reading is stored on every call, including those skipped by the 100 ms
            // check, while dt counts from the last sample taken.
            lastAcceleration[0] = values[0];
            lastAcceleration[1] = values[1];
            lastAcceleration[2] = values[2];
        }
    };
    public EventDispatcher shakeSignal = new EventDispatcher();
    public EventDispatcher tiltChangedSignal = new EventDispatcher();
    private Sensor sensor;
    private SensorManager sensorManager;
    private boolean enabled = false;
    private boolean registered = false;
    private float[] lastAcceleration = new float[3];
    private long lastSampleTime;
    private int shakeCount;
    private long lastShakeTime;
    private boolean active = false;
    private Point2 tiltVector = new Point2();
    private float filteredX = Float.NaN;
    private float filteredY = Float.NaN;
    private long lastTriggerTime;
    private Display display;

    public DeviceTiltSensor() {
        WindowManager wm = (WindowManager) Engine.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE);
        this.display = wm.getDefaultDisplay();
    }

    public void setEnabled(boolean b) {
        // Enabling again clears the filter, so smoothing starts from the first new reading instead
        // of blending with old values.
        if (enabled == b) return;
        enabled = b;
        if (enabled) {
            filteredX = filteredY = Float.NaN;
        }
        updateRegistration();
    }

    public void setActive(boolean a) {
        if (active == a) return;
        active = a;
        // Deactivating sets the tilt to zero, and tiltChangedSignal fires if the old tilt was
        // outside the tolerances.
        if (!active) {
            setTilt(0, 0);
        }
        updateRegistration();
    }

    private void updateRegistration() {
        // The system services are fetched on first use and then kept.
        if (sensorManager == null) {
            sensorManager = (SensorManager) Engine.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
        boolean enable = enabled;
        // The listener is always unregistered first so that a new rate takes effect. It is
        // registered again only while enabled, so being active without being enabled delivers no
        // readings.
        if (registered) {
            sensorManager.unregisterListener(sensorListener, sensor);
            registered = false;
        }
        if (enable) {
            int rate = active ? SensorManager.SENSOR_DELAY_GAME : SensorManager.SENSOR_DELAY_UI;
            sensorManager.registerListener(sensorListener, sensor, rate);
            registered = true;
        }
    }

    private synchronized void setTilt(float x, float y) {
        if (Math.abs(tiltVector.getX() - x) < toleranceX && Math.abs(tiltVector.getY() - y) < toleranceY) return;
        tiltVector.setX(x);
        tiltVector.setY(y);
        tiltChangedSignal.dispatch(null);
    }

    /**
     * Returns the current tilt vector.
     */
    public synchronized Point2 getTilt() {
        return tiltVector;
    }
}

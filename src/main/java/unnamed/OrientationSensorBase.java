/*
 * Turns accelerometer readings into a screen orientation in degrees and reports changes to a
 * subclass through onOrientationChanged. The constructor looks up the default accelerometer.
 * startListening and stopListening register and unregister the inner listener with the
 * SensorManager, and the listening flag tracks which state applies. The listener handles at most
 * one event per 500 ms, finds the angle of gravity in the device's XY plane and reports only when
 * the result differs from the stored orientation. release stops listening and drops the context,
 * sensor and listener.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.lang.ref.WeakReference;

public abstract class OrientationSensorBase
{
    public class SensorListener implements SensorEventListener
    {
        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy) { }

        @Override
        public void onSensorChanged(final SensorEvent event)
        {
            // throttle changes
            final long currentUpdate = System.currentTimeMillis();
            // Events within 500 ms of the last accepted one are dropped. The time is recorded
            // before values are checked, so an event with null values still starts a new window.
            if(currentUpdate - getLastUpdateTime(OrientationSensorBase.this) < 500)
                return;
            setLastUpdateTime(OrientationSensorBase.this, currentUpdate);

            if(null == event.values)
                return;

            // Negated before the angle is taken, so the vector points along gravity rather than
            // along the measured reaction.
            final float X = -event.values[0], Y = -event.values[1], Z = -event.values[2];

            int orientation = -1;

            // norm_Z is the squared length in the XY plane. The test holds when that length is at
            // least half of |Z|, so a device lying nearly flat (X=0, Y=0, Z=-9.8) fails it and
            // keeps -1.
            final float norm_Z = X * X + Y * Y;
            if(4 * norm_Z >= Z * Z)
            {
                // With negated X=0 and Y=-9.8, atan2(9.8, 0) is 90 degrees, giving orientation 0.
                // With X=-9.8 and Y=0, it is 180, giving -90, which wraps to 270.
                final float angle_XY = (float)Math.atan2(-Y, X);

                // standard counter-clockwise XY-angle
                // radians converted to degrees
                final int xyAngle = Math.round(angle_XY * 57.29578f);

                // convert to a clock-wise angle starting at 90 degrees
                orientation = 90 - xyAngle;

                // wrap around [0..360[
                while(orientation >= 360)
                    orientation -= 360;
                // xyAngle lies in [-180, 180], so a negative result is lifted once, for example
                // xyAngle 135 gives -45, which becomes 315.
                while(orientation < 0)
                    orientation += 360;
            }

            // -1 counts as a value too, so moving to a flat position reports -1 to the subclass.
            if(orientation != getOrientation(OrientationSensorBase.this))
            {
                setOrientation(OrientationSensorBase.this, orientation);
                onOrientationChanged(orientation);
            }
        }
    }

    public WeakReference<Context> contextRef;
    /**
     * Last reported orientation, 0 to 359 degrees, or -1 when unknown or flat.
     */
    public int orientation = -1;
    public int sensorDelay = 0;
    public long lastUpdateTime = 0;
    public boolean listening = false;

    public Sensor sensor = null;
    public SensorEventListener listener = null;

    public abstract void onOrientationChanged(final int orientation);

    /**
     * Static accessors through which the inner listener reads and writes the outer instance's
     * fields.
     */
    public static long getLastUpdateTime(final OrientationSensorBase base) { return base.lastUpdateTime; }
    public static long setLastUpdateTime(final OrientationSensorBase base, final long val) { return (base.lastUpdateTime = val); }

    public static int getOrientation(final OrientationSensorBase base) { return base.orientation; }
    public static int setOrientation(final OrientationSensorBase base, final int val) { return (base.orientation = val); }

    public OrientationSensorBase(final Context context, final int SENSOR_DELAY)
    {
        contextRef = new WeakReference<Context>(context);
        sensorDelay = SENSOR_DELAY;

        sensor = null;
        listener = new SensorListener();

        final SensorManager sensMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        if(null == sensMgr)
            return;

        // Stays null when the device has no accelerometer; hasSensor reports this.
        sensor = sensMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void stopListening()
    {
        if(!listening)
            return;

        final Context context = contextRef.get();
        if(null == context)
            return;

        final SensorManager sensMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        if(null == sensMgr)
            return;

        if(null != sensor)
            sensMgr.unregisterListener(listener, sensor);

        listening = false;
    }

    public boolean startListening()
    {
        if(listening)
            return true;

        final Context context = contextRef.get();
        if(null == context)
            return false;

        final SensorManager sensMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        if(null == sensMgr)
            return false;

        // If registration fails, listening stays false, so a later call tries again.
        if(!sensMgr.registerListener(listener, sensor, sensorDelay))
            return false;

        listening = true;
        return true;
    }

    public void release()
    {
        // Runs first, while contextRef can still reach the SensorManager for unregistering.
        stopListening();

        if(null != contextRef)
        {
            contextRef.clear();
            contextRef = null;
        }

        contextRef = null;
        sensor = null;
        listener = null;
    }

    public boolean hasSensor() { return (null != sensor); }
}

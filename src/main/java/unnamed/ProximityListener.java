/*
 * Watches the default proximity sensor and sends NeutronMPService event 24 when the near/far state
 * changes, with 1 for a reading at or below zero and 0 otherwise. startListening resets the last
 * state, so the first reading after a start is always sent. The non-null sensor field marks that a
 * registration is in place. Emulators are reported as having no proximity sensor.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;

public class ProximityListener implements SensorEventListener
{
    public Sensor proximitySensor = null;
    public int lastState = -1;

    public static boolean isProximityAvailable(final Context context)
    {
        if(NeutronMP.isEmulator())
            return false;

        final SensorManager sensMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        return (null != sensMgr && null != sensMgr.getDefaultSensor(Sensor.TYPE_PROXIMITY));
    }

    public void stopListening(final Context context)
    {
        if(null != proximitySensor)
        {
            final SensorManager sensMgr =
                    (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            if(null != sensMgr)
            {
                sensMgr.unregisterListener(this, proximitySensor);
                // Cleared only after unregistering; if no SensorManager is found, the sensor stays
                // set and still counts as registered.
                proximitySensor = null;
            }
        }
    }

    public void startListening(final Context context)
    {
        lastState = -1;
        
        // A sensor already held means a listener is registered, so repeated starts don't register
        // twice.
        if(null == proximitySensor)
        {
            final SensorManager sensMgr =
                    (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            if(null != sensMgr)
            {
                proximitySensor = sensMgr.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if(null != proximitySensor)
                    sensMgr.registerListener(this, proximitySensor,
                            SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    @Override
    public void onAccuracyChanged(final Sensor sensor, final int accuracy) { }

    @Override
    public void onSensorChanged(final SensorEvent event)
    {
        if(null == event)
            return;

        // A reading of 0.0 gives state 1; 5.0 gives 0.
        final int state = (event.values[0] <= 0.0f) ? 1 : 0;

        if(lastState == state)
            return;

        final NeutronMPService service = NeutronMP.getService();
        if(null != service)
            service.sendEventWithParam(24, state);

        // Stored even when there is no service, so the same state is not sent again later.
        lastState = state;
    }

    public void release(final Context context)
    {
        stopListening(context);
    }
}

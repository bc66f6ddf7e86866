/*
 * Receives media button broadcasts and forwards the key events to the player service, tracking the
 * long-press state and the previous action between events. Repeated DOWN events during an active
 * long press are swallowed. With no service running, a play-type DOWN is consumed only if media
 * buttons are enabled and no call is active, and then the idle alarm is scheduled to start the
 * service. Otherwise the service's handleKeyEvent decides whether the event is consumed, and a
 * consumed ordered broadcast is aborted.
 */
package com.ralbenex.mp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;

public class NeutronMPMediaButtonHandler extends BroadcastReceiver
{
    /**
     * Both fields persist only as long as this receiver object does.
     */
    public boolean longPressActive = false;
    public int lastAction = -1;
    
    /**
     * Returns true when the event was consumed; false lets other receivers handle it.
     */
    public boolean handleMediaButton(Context ctx, Intent intent, boolean is_local)
    {
        if (intent == null)
            return false;
    
        String action = intent.getAction();
        if (!Intent.ACTION_MEDIA_BUTTON.equals(action))
            return false;
        
        KeyEvent evt = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (evt == null)
            return false;
    
        NeutronMPService srv = NeutronMP.getService();
    
        int mbtn_action = evt.getAction();
        int mbtn_keycode = evt.getKeyCode();
        boolean mbtn_longpress = evt.isLongPress();
        boolean is_cayin2 = false;
    
        String fmt = "Media Button: a[%d] k[%d] f[%d] lp[%d]"; //LOG OPTION
        String.format(fmt, mbtn_action, mbtn_keycode, evt.getFlags(), mbtn_longpress ? 1 : 0);
    
        if (mbtn_action == KeyEvent.ACTION_DOWN)
        {
            if (longPressActive)
            {
                // mbtn_action is DOWN here, so this matches when the previous event was also DOWN,
                // which makes it a repeat within the long press.
                if (mbtn_action == lastAction)
                    return true;
            }
    
            // isLongPress marks the repeat that crosses the long-press threshold. Any non-DOWN
            // event ends the long press.
            longPressActive = mbtn_longpress;
        }
        else
            longPressActive = false;
    
        if (mbtn_action == KeyEvent.ACTION_UP)
        {
            if (lastAction != KeyEvent.ACTION_DOWN)
            {
                //On Cayin devices an UP without a preceding DOWN is handled
                //as a DOWN, followed by an UP once it was processed
                if (srv == null || !srv.isPlaying())
                {
                    String manufacturer = Build.MANUFACTURER;
                    if (manufacturer != null && manufacturer.contentEquals("Cayin"))
                    {
                        is_cayin2 = true;
                    }
                }
            }
        }
    
        // Recorded before the Cayin rewrite below, so lastAction keeps the real UP.
        lastAction = mbtn_action;
    
        if (is_cayin2)
            mbtn_action = KeyEvent.ACTION_DOWN;
    
        if (mbtn_keycode == KeyEvent.KEYCODE_HEADSETHOOK &&
            mbtn_action == KeyEvent.ACTION_DOWN)
        {
            // A headset-hook press during a call is not consumed, so it stays available to other
            // receivers.
            if (NeutronMP.isInCall(ctx))
                return false;
        }
    
        if (srv == null)
        {
            // Without a service only DOWN events can start playback; UP events are ignored.
            if (mbtn_action != KeyEvent.ACTION_DOWN)
                return false;
        
            if (mbtn_keycode == KeyEvent.KEYCODE_HEADSETHOOK ||
                mbtn_keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                mbtn_keycode == KeyEvent.KEYCODE_MEDIA_PLAY)
            {
                if (MediaHelpers.PreferenceStore.isMediaButtonEnabled(ctx))
                {
                    if (NeutronMP.isInCall(ctx))
                        return false;
                
                    // Schedules the service start and consumes the press, so no other receiver
                    // acts on it.
                    NeutronMPService.scheduleIdleAlarm(ctx, true);
                
                    if (isOrderedBroadcast())
                        abortBroadcast();
    
                    return true;
                }
            }
        
            return false;
        }
    
        // For the Cayin case, the synthesized DOWN is followed immediately by a matching UP.
        if (srv.handleKeyEvent(mbtn_action, mbtn_keycode, longPressActive))
        {   
            if (isOrderedBroadcast())
                abortBroadcast();

            if (is_cayin2)
                srv.handleKeyEvent(KeyEvent.ACTION_UP, mbtn_keycode, false);

            return true;
        }
    
        return false;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        handleMediaButton(context, intent, false);
    }
}

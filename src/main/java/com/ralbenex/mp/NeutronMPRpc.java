/*
 * Passes the "command" extra of a RPC_CALL broadcast to the running player service's
 * runRpcCommand. Actions without the "com.ralbenex.mp.action." prefix, a missing service or a
 * missing command are ignored.
 */
package com.ralbenex.mp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NeutronMPRpc extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null)
            return;
        
        String action = intent.getAction();
        if (action == null)
            return;
        
        // The prefix check drops unrelated actions early; only the exact RPC_CALL action is acted
        // on below.
        if (!action.startsWith("com.ralbenex.mp.action."))
            return;    
    
        String fmt = "Rpc: %s"; //LOG OPTION
        String.format(fmt, action);
    
        NeutronMPService srv = NeutronMP.getService();
        if (srv == null)
            return;
        
        if (action.equals("com.ralbenex.mp.action.RPC_CALL"))
        {
            String cmd = intent.getStringExtra("command");
            if (cmd != null)
                srv.runRpcCommand(cmd);
        }
    }
}

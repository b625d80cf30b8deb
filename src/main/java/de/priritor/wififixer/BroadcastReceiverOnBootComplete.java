/*
 * Restarts MonitorService after device boot when the stored configuration has monitoring switched
 * on; an IllegalStateException from reading the config or starting the service is swallowed.
 */
package de.priritor.wififixer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastReceiverOnBootComplete extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if(Config.get(context).isOn) {
                Intent serviceIntent = new Intent(context, MonitorService.class);
                context.startService(serviceIntent);
            }
        } catch (IllegalStateException ise) {
            // ignored
        }
    }
}

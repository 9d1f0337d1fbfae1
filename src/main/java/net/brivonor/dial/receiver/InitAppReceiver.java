package net.brivonor.dial.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.brivonor.dial.App;

/**
 * Simple App.class wrapper: initializes the app when the broadcast arrives.
 */
public class InitAppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        App.getInstance().initApp(false);
    }
}

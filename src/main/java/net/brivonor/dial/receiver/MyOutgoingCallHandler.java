/*
 * Marks the start of an outgoing call by storing and posting the gsmOutgoing state, logging the
 * dialed number.
 */
package net.brivonor.dial.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalrilin.ducommcore.eventbus.GsmEvent;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.P;

import org.greenrobot.eventbus.EventBus;

public class MyOutgoingCallHandler extends BroadcastReceiver {

    String TAG = MyOutgoingCallHandler.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String phoneNumber = getResultData();
            // Prefers result data set by an earlier receiver in the ordered broadcast and falls
            // back to the number in the intent.
            if(phoneNumber == null)
            {
                phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            }

            Lg.d(TAG, "call OUT:" + phoneNumber);

            P.setGsmCallState(context, "gsmOutgoing");
            EventBus.getDefault().post(new GsmEvent("gsmOutgoing"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Follows phone call state broadcasts. Each state (ringing, off hook, idle) is passed to
 * P.setGsmCallState and posted as a GsmEvent on the default EventBus. A static flag remembers
 * whether a ring came first, so that off hook can be logged as an answered call or as an outgoing
 * one.
 */
package net.brivonor.dial.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.jalrilin.ducommcore.eventbus.GsmEvent;
import com.jalrilin.ducommcore.utils.Lg;
import com.jalrilin.ducommcore.utils.P;

import org.greenrobot.eventbus.EventBus;

public class CallStateReceiver extends BroadcastReceiver {

    String TAG = CallStateReceiver.class.getSimpleName();

    // The receiver will be recreated whenever android feels like it.  We need a static variable to remember data between instantiations

        private static boolean incomingFlag = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String state = intent.getStringExtra("state");

                // The three checks are exclusive, since a broadcast carries one state, so at most
                // one block runs.
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                    incomingFlag = true;

                    Lg.d(TAG, "Phone Is Ringing");
                    P.setGsmCallState(context, "gsmRinging");
                    EventBus.getDefault().post(new GsmEvent("gsmRinging"));

                }
                if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

                    // The flag is true only if RINGING arrived after the last IDLE.
                    if (incomingFlag) {
                        Lg.d(TAG, "Call Received");

                    } else {
                        Lg.d(TAG, "Outgoing Call Connected");
                    }
                    P.setGsmCallState(context, "gsmRunning");
                    EventBus.getDefault().post(new GsmEvent("gsmRunning"));
                }
                if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

                    Lg.d(TAG, "incoming Ideal Phone Is Idle");

                    // Clearing here means the next off hook with no ring in between counts as
                    // outgoing.
                    incomingFlag = false;
                    P.setGsmCallState(context, "gsmIdle");
                    EventBus.getDefault().post(new GsmEvent("gsmIdle"));
                }

            } catch (Exception e) {
                // Any exception from the body, including one from a missing state extra, is
                // printed and the broadcast finishes normally.
                e.printStackTrace();
            }

        }

}

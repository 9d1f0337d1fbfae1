package com.jalrilin.ducommcore.sip.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.jalrilin.ducommcore.eventbus.SipEvent;
import com.jalrilin.ducommcore.sip.linphone.LinphoneManager;
import com.jalrilin.ducommcore.utils.C;

import org.greenrobot.eventbus.EventBus;

/**
 * Keeps the SIP engine running while the app is in the background. It is ready from onCreate
 * until onDestroy, which shuts the engine down and closes the dial screens.
 */
public class LinphoneService extends Service {
    private static LinphoneService instance;

    public static boolean isReady() {
        return instance != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LinphoneManager.createAndStart(this);
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        LinphoneManager.destroy();
        EventBus.getDefault().post(new SipEvent(C.SipEventType.CLOSE_DIAL_ACTIVITY));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Keeps call audio on one of two routes, earpiece or speakerphone, with a default route that each
 * re-evaluation returns to. The route is applied by turning the speakerphone on or off. The
 * listener is told only when a re-evaluation actually changes the route. stop clears the
 * selection, so the next start applies the default again.
 */
package com.jalrilin.ducommcore.audioManager;

import android.content.Context;
import android.media.AudioManager;

import com.jalrilin.ducommcore.utils.Lg;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Routes call audio to the earpiece or the speakerphone through Android's AudioManager. start()
 * saves the device's audio state and takes the voice-call focus; stop() gives both back.
 */
public class AppRTCAudioManager {
    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice { SPEAKER_PHONE, EARPIECE }

    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    /**
     * Both routes are always reported as available.
     */
    private final Set<AudioDevice> audioDevices = Collections.unmodifiableSet(EnumSet.allOf(AudioDevice.class));
    private AudioManagerEvents audioManagerEvents;
    private AudioDevice defaultAudioDevice = AudioDevice.EARPIECE;
    /**
     * Null until the first re-evaluation, so each start applies the default once.
     */
    private AudioDevice selectedAudioDevice;
    private boolean running;
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    private AppRTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        this.audioManagerEvents = audioManagerEvents;
        // The state is saved before any change below, so stop can restore what the device had.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        // Focus is requested with no listener, so a loss of focus is not observed.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        running = true;
        updateAudioDeviceState();
    }

    public void stop() {
        running = false;
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);
        selectedAudioDevice = null;
        audioManagerEvents = null;
    }

    /**
     * The device chosen whenever the state is re-evaluated.
     */
    public void setDefaultAudioDevice(AudioDevice defaultDevice) {
        defaultAudioDevice = defaultDevice;
        // While stopped, the new default takes effect only at the next start.
        if (running) updateAudioDeviceState();
    }

    /**
     * Sets the route without notifying the listener, and a later updateAudioDeviceState returns to
     * the default. Example: with default EARPIECE, this selects SPEAKER_PHONE;
     * updateAudioDeviceState then switches back to EARPIECE and reports it.
     */
    public void setAudioDeviceInternal(AudioDevice device) {
        Lg.d(TAG, "setAudioDeviceInternal(device=" + device + ")");
        audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        selectedAudioDevice = device;
    }

    /**
     * Switches back to the default device and reports a change to the listener.
     */
    public void updateAudioDeviceState() {
        // When the route already matches the default, nothing is changed and no callback is made.
        if (selectedAudioDevice == defaultAudioDevice) return;
        setAudioDeviceInternal(defaultAudioDevice);
        if (audioManagerEvents != null) {
            audioManagerEvents.onAudioDeviceChanged(selectedAudioDevice, audioDevices);
        }
    }
}

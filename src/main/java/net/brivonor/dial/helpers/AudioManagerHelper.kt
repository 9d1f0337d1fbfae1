/*
 * Keeps one shared AppRTCAudioManager for the process. getAudioManager creates it lazily and
 * initAudioManager creates it directly; either way the default output is picked from the call type
 * and the manager is started with a listener that only logs device changes. The speaker methods
 * and stopAudioManager act on the current instance and do nothing while there is none.
 * stopAudioManager clears the field, so the next getAudioManager call builds and starts a new
 * manager.
 */
package net.brivonor.dial.helpers

import android.content.Context
import com.jalrilin.ducommcore.audioManager.AppRTCAudioManager
import com.jalrilin.ducommcore.audioManager.AppRTCAudioManager.AudioDevice
import com.jalrilin.ducommcore.audioManager.AppRTCAudioManager.AudioDevice.EARPIECE
import com.jalrilin.ducommcore.audioManager.AppRTCAudioManager.AudioDevice.SPEAKER_PHONE
import com.jalrilin.ducommcore.audioManager.AppRTCAudioManager.AudioManagerEvents
import com.jalrilin.ducommcore.audioManager.AppRTCAudioManager.create
import com.jalrilin.ducommcore.utils.Lg

object AudioManagerHelper {

    val TAG = javaClass.simpleName

    /**
     * Null before the first creation and again after stopAudioManager.
     */
    private var audioManager: AppRTCAudioManager? = null


    @JvmStatic
    fun initAudioManager(context: Context, isVideoCall: Boolean) {
        // Each call overwrites the field with a newly created manager; any earlier instance is not
        // stopped here.
        audioManager = create(context)
        startAudioManager(isVideoCall)
    }

    @JvmStatic
    fun getAudioManager(context: Context, isVideoCall: Boolean): AppRTCAudioManager {
        // isVideoCall only takes effect when no manager exists yet; later calls return the running
        // one whatever default it started with.
        if (audioManager == null) {
            initAudioManager(context, isVideoCall)
        }
        return audioManager!!
    }

    private fun startAudioManager(isVideoCall: Boolean) {
        // Video calls default to the speaker phone and voice calls to the earpiece; the default is
        // set before start is called.
        if (isVideoCall)
            audioManager?.setDefaultAudioDevice(SPEAKER_PHONE)
        else
            audioManager?.setDefaultAudioDevice(EARPIECE)

        audioManager?.start(object : AudioManagerEvents {
            override fun onAudioDeviceChanged(
                selectedAudioDevice: AudioDevice?,
                availableAudioDevices: Set<AudioDevice?>
            ) {
                onAudioManagerDevicesChanged(selectedAudioDevice!!, availableAudioDevices)
            }
        })
    }

    internal fun onAudioManagerDevicesChanged(
        device: AudioDevice,
        availableDevices: Set<AudioDevice?>
    ) {
        Lg.d(
            TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
                    + "selected: " + device
        )
    }

    @JvmStatic
    fun speakerEnable() {
        audioManager?.setAudioDeviceInternal(AudioDevice.SPEAKER_PHONE)
    }

    @JvmStatic
    fun speakerDisable() {
        audioManager?.updateAudioDeviceState()
    }

    @JvmStatic
    fun stopAudioManager() {
        audioManager?.stop()
        // Clearing the field makes the next getAudioManager call create and start a fresh manager.
        audioManager = null
    }
}

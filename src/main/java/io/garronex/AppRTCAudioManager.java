/*
 * Starts with start(), which saves the mode, speaker and mute state, takes transient audio focus,
 * switches to in-communication mode and registers a wired-headset plug receiver. Every plug event,
 * and start() itself, goes through updateAudioDeviceState(), which rebuilds the device set and
 * picks one. setAudioDeviceInternal() and startScoAudio() record a user choice that later rebuilds
 * honour while it stays available. All paths end in selectDevice(), which stores the device and
 * notifies the listener. stop() undoes start() in reverse, so the two must be paired.
 */
package io.garronex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Audio routing for a call through android.media.AudioManager: communication mode, audio focus,
 * speaker / earpiece / wired headset / Bluetooth SCO, and the microphone mute. Use it from the
 * main thread. start() saves the device's audio state and stop() restores it.
 */
public class AppRTCAudioManager {
    private static final String TAG = "@AppRTCAudioManager";

    /**
     * NONE is the selected device before start() and after stop(), and for userSelectedAudioDevice
     * it means the user has made no choice.
     */
    public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

    /**
     * Called from selectDevice() on every selection, even when the device is unchanged, with a
     * read-only copy of the available set.
     */
    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final AudioManager audioManager;
    private AudioManagerEvents audioManagerEvents;
    private boolean running;
    /**
     * Stays MODE_INVALID until the first start(); stop() writes whatever was saved back.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;
    /**
     * Honoured by updateAudioDeviceState() only while the rebuilt set contains it; otherwise the
     * default order decides.
     */
    private AudioDevice userSelectedAudioDevice = AudioDevice.NONE;
    /**
     * Replaced wholesale on each rebuild; BLUETOOTH is in it only while it is the selected device.
     */
    private Set<AudioDevice> audioDevices = new LinkedHashSet<>();
    /**
     * Only logs focus changes. The same instance is passed to abandonAudioFocus() in stop(), so it
     * must not be recreated.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "Audio focus change: " + focusChange);
        }
    };
    /**
     * The intent's extras are ignored; the rebuild reads the plug state from isWiredHeadsetOn()
     * instead.
     */
    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAudioDeviceState();
        }
    };

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    private AppRTCAudioManager(Context context) {
        // Uses the application context when one is returned and falls back to the given context
        // when getApplicationContext() is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        // A second start() while running is ignored, so the saved pre-call state is not
        // overwritten with in-call values, and the new listener is not stored.
        if (running) {
            return;
        }
        this.audioManagerEvents = audioManagerEvents;
        running = true;
        // Saved before any change below, so stop() can restore the device's state from before the
        // call.
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);
        // Clears the previous call's choice so a new call starts from the default order.
        userSelectedAudioDevice = AudioDevice.NONE;
        selectedAudioDevice = AudioDevice.NONE;
        ContextCompat.registerReceiver(context, headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Makes the first selection at once; the listener gets its first callback here.
        updateAudioDeviceState();
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        try {
            // The catch covers a receiver that is not registered.
            context.unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Headset receiver was not registered");
        }
        // SCO is closed only when Bluetooth is the current route.
        if (selectedAudioDevice == AudioDevice.BLUETOOTH) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(focusListener);
        // The listener is dropped before the reset below, so no NONE callback is sent.
        audioManagerEvents = null;
        selectedAudioDevice = AudioDevice.NONE;
    }

    /**
     * Routes the call audio to the device. The choice is kept while that device stays available.
     */
    public void setAudioDeviceInternal(AudioDevice device) {
        switch (device) {
            case SPEAKER_PHONE:
                stopScoIfRunning();
                audioManager.setSpeakerphoneOn(true);
                break;
            case EARPIECE:
            // Both only turn the speaker off; the code itself does not choose between earpiece and
            // headset.
            case WIRED_HEADSET:
                stopScoIfRunning();
                audioManager.setSpeakerphoneOn(false);
                break;
            case BLUETOOTH:
                // startScoAudio() records the choice and selects the device itself, so the shared
                // tail below is skipped.
                startScoAudio();
                return;
            default:
                // NONE lands here and changes nothing.
                Log.d(TAG, "Invalid audio device selection");
                return;
        }
        // Recorded even when the device is not in the set. Example: EARPIECE chosen while a
        // headset is plugged in; the next rebuild has no EARPIECE, so WIRED_HEADSET is picked.
        userSelectedAudioDevice = device;
        selectDevice(device);
    }

    /**
     * Routes the call audio to a Bluetooth headset over SCO.
     */
    public void startScoAudio() {
        // Speaker goes off first so audio does not stay on the loudspeaker once SCO is requested.
        audioManager.setSpeakerphoneOn(false);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        userSelectedAudioDevice = AudioDevice.BLUETOOTH;
        // Added by hand because a rebuild keeps BLUETOOTH only while it is already selected; no
        // check is made that a headset is connected.
        audioDevices.add(AudioDevice.BLUETOOTH);
        selectDevice(AudioDevice.BLUETOOTH);
    }

    public AudioDevice getSelectedAudioDevice() {
        return selectedAudioDevice;
    }

    public Set<AudioDevice> getAudioDevices() {
        // Returns a read-only snapshot, so later rebuilds do not change what a caller holds.
        return Collections.unmodifiableSet(new LinkedHashSet<>(audioDevices));
    }

    public boolean isMicrophoneMuted() {
        return audioManager.isMicrophoneMute();
    }

    public void setMicrophoneMute(boolean mute) {
        audioManager.setMicrophoneMute(mute);
    }

    public int getStreamVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
    }

    private void stopScoIfRunning() {
        // Acts only while Bluetooth is current. The caller then selects the new device through
        // selectDevice().
        if (selectedAudioDevice == AudioDevice.BLUETOOTH) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            audioDevices.remove(AudioDevice.BLUETOOTH);
        }
    }

    /**
     * Rebuilds the list of devices and picks one: the user's choice if still present, else a
     * wired headset, else the earpiece, else the speaker.
     */
    private void updateAudioDeviceState() {
        // The insertion order (headset or earpiece, then speaker, then Bluetooth) is the order the
        // listener sees.
        Set<AudioDevice> devices = new LinkedHashSet<>();
        boolean wiredHeadset = audioManager.isWiredHeadsetOn();
        // Headset and earpiece exclude each other, and the earpiece is offered only on devices
        // with the telephony feature; otherwise only the speaker remains.
        if (wiredHeadset) {
            devices.add(AudioDevice.WIRED_HEADSET);
        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            devices.add(AudioDevice.EARPIECE);
        }
        devices.add(AudioDevice.SPEAKER_PHONE);
        // Keeps an active SCO route when a plug event rebuilds the set.
        if (selectedAudioDevice == AudioDevice.BLUETOOTH) {
            devices.add(AudioDevice.BLUETOOTH);
        }
        audioDevices = devices;
        AudioDevice next;
        // Example: the user chose SPEAKER_PHONE, then plugs in a headset. The set is
        // {WIRED_HEADSET, SPEAKER_PHONE}, which still has the speaker, so it stays selected.
        if (userSelectedAudioDevice != AudioDevice.NONE && devices.contains(userSelectedAudioDevice)) {
            next = userSelectedAudioDevice;
        } else if (wiredHeadset) {
            next = AudioDevice.WIRED_HEADSET;
        } else if (devices.contains(AudioDevice.EARPIECE)) {
            next = AudioDevice.EARPIECE;
        } else {
            next = AudioDevice.SPEAKER_PHONE;
        }
        // For Bluetooth the speaker is left as startScoAudio() set it.
        if (next != AudioDevice.BLUETOOTH) {
            audioManager.setSpeakerphoneOn(next == AudioDevice.SPEAKER_PHONE);
        }
        selectDevice(next);
    }

    private void selectDevice(AudioDevice device) {
        // No comparison with the previous device, so repeated selections notify again.
        selectedAudioDevice = device;
        Log.d(TAG, "Audio device: " + device + " of " + audioDevices);
        if (audioManagerEvents != null) {
            audioManagerEvents.onAudioDeviceChanged(selectedAudioDevice, getAudioDevices());
        }
    }
}

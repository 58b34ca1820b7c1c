/*
 * Writes the microphone samples it is handed to one raw PCM file per recording, opening the file
 * lazily at the first buffer. start() and stop() mark the recording span under a shared lock. Each
 * buffer is copied and written later on a single background thread, and stop() queues the close
 * behind any writes still pending.
 */
package io.garronex;

import android.util.Log;

import org.webrtc.audio.JavaAudioDeviceModule;
import org.webrtc.voiceengine.WebRtcAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Saves the microphone samples WebRTC records to a raw 16-bit PCM file in outputDir, named after
 * the sample rate and start time. It receives samples from both audio device modules; they are
 * written on a background thread between start() and stop().
 */
public class RecordedAudioToFileController implements WebRtcAudioRecord.WebRtcAudioRecordSamplesReadyCallback,
        JavaAudioDeviceModule.SamplesReadyCallback {
    private static final String TAG = "@RecordedAudioToFile";

    private final File outputDir;
    /**
     * One thread, so writes and the close run in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Guards isRunning, startTime and the stream, which are shared between the caller's threads
     * and the executor.
     */
    private final Object lock = new Object();
    private boolean isRunning;
    private long startTime;
    private OutputStream rawAudioFileOutputStream;

    public RecordedAudioToFileController(File outputDir) {
        this.outputDir = outputDir;
    }

    public boolean start() {
        synchronized (lock) {
            // An existing directory is used as is; otherwise mkdirs must create it, or no
            // recording starts.
            if (outputDir == null || (!outputDir.isDirectory() && !outputDir.mkdirs())) {
                Log.e(TAG, "No writable folder for recorded audio");
                return false;
            }
            isRunning = true;
            startTime = System.currentTimeMillis();
        }
        return true;
    }

    public void stop() {
        synchronized (lock) {
            isRunning = false;
        }
        // The close is queued behind any pending writes. Those writes find isRunning false and
        // return without writing.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeFile();
            }
        });
    }

    @Override
    public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples samples) {
        if (samples != null) {
            onSamples(samples.getSampleRate(), samples.getData());
        }
    }

    private void onSamples(final int sampleRate, byte[] data) {
        synchronized (lock) {
            if (!isRunning || data == null) {
                return;
            }
        }
        // Copied because the write runs later on the executor thread, while the caller keeps its
        // own array.
        final byte[] copy = data.clone();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!isRunning) {
                        return;
                    }
                    try {
                        // The name uses the first buffer's rate, so 48000 Hz gives
                        // recorded_audio_16bits_48000Hz_ followed by the start time and .pcm.
                        if (rawAudioFileOutputStream == null) {
                            File file = new File(outputDir, "recorded_audio_16bits_" + sampleRate + "Hz_" + startTime + ".pcm");
                            rawAudioFileOutputStream = new FileOutputStream(file);
                            Log.d(TAG, "Writing recorded audio to " + file.getAbsolutePath());
                        }
                        rawAudioFileOutputStream.write(copy);
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to write recorded audio: " + e.getMessage());
                    }
                }
            }
        });
    }

    private void closeFile() {
        synchronized (lock) {
            if (rawAudioFileOutputStream != null) {
                try {
                    rawAudioFileOutputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to close recorded audio file: " + e.getMessage());
                }
                // Cleared so that the next start opens a new file instead of writing to the closed
                // one.
                rawAudioFileOutputStream = null;
            }
        }
    }
}

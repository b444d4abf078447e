// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: the audio module
// of a connection. While the connection is up it records through its JavaAudioDevice, pulling a
// 10 ms frame of 48 kHz mono 16-bit PCM every 10 ms.
package dev.onvoid.webrtc.media.audio;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioDeviceModule {
    static final int SAMPLE_RATE = 48000;
    static final int AUDIO_SOURCE_MIC = 1;
    static final int ENCODING_PCM_16BIT = 2;
    static final int CHANNEL_IN_MONO = 16;
    private final JavaAudioDevice device;
    private ScheduledExecutorService recorder;

    public AudioDeviceModule(JavaAudioDevice device) {
        this.device = device;
    }

    public synchronized void startRecording() {
        if (recorder != null) {
            return;
        }
        device.InitRecording();
        device.StartRecording();
        byte[] frame = new byte[SAMPLE_RATE / 100 * 2];
        recorder = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "audio-record");
            thread.setDaemon(true);
            return thread;
        });
        recorder.scheduleAtFixedRate(() -> device.fetchRecordData(frame, frame.length, SAMPLE_RATE, AUDIO_SOURCE_MIC, ENCODING_PCM_16BIT, CHANNEL_IN_MONO), 0, 10, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopRecording() {
        if (recorder == null) {
            return;
        }
        recorder.shutdown();
        recorder = null;
        device.StopRecording();
    }

    public void dispose() {
        stopRecording();
    }
}

// Stand-in for the Java WebRTC engine (webrtc-java) that the call engine calls: the audio device that the application hands to the AudioDeviceModule.
package dev.onvoid.webrtc.media.audio;

public interface JavaAudioDevice {
    int InitPlayout();

    int StopPlayout();

    int InitRecording();

    int StartRecording();

    int StopRecording();

    void playoutData(byte[] audioData, int sizeInBytes);

    void fetchRecordData(byte[] audioData, int sizeInBytes, int sampleRate, int audioSource, int audioFormat, int channelConfig);

    int Terminate();
}

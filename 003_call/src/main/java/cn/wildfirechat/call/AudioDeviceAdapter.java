/*
 * Connects the WebRTC library's Java audio device callbacks to the session's AudioDevice, for
 * capture only. Playout calls do nothing and return 0. Recording init, start and stop, and each
 * captured buffer, are forwarded with the session as the first argument. The session's audioDevice
 * field is read on every call rather than kept, so setAudioDevice takes effect at once. While it
 * is null, each recording call returns 0 and captured data is dropped.
 */
package cn.wildfirechat.call;

import dev.onvoid.webrtc.media.audio.JavaAudioDevice;

class AudioDeviceAdapter implements JavaAudioDevice {
    final CallSessionImpl session;

    AudioDeviceAdapter(CallSessionImpl session) {
        this.session = session;
    }

    @Override
    public int InitPlayout() {
        // 不接受播放音频
        return 0;
    }

    @Override
    public int StopPlayout() {
        // 不接受播放音频
        return 0;
    }

    @Override
    public int InitRecording() {
        if (session.audioDevice == null) {
            return 0;
        }
        // The device's return code goes straight back to the audio module, so a device can report
        // a failed init.
        return session.audioDevice.initRecording(session);
    }

    @Override
    public int StartRecording() {
        if (session.audioDevice == null) {
            return 0;
        }
        return session.audioDevice.startRecording(session);
    }

    @Override
    public int StopRecording() {
        if (session.audioDevice == null) {
            return 0;
        }
        return session.audioDevice.stopRecording(session);
    }

    @Override
    public void playoutData(byte[] audioData, int sizeInBytes) {
        // 不接受播放音频
    }

    @Override
    public void fetchRecordData(byte[] audioData, int sizeInBytes, int sampleRate, int audioSource, int audioFormat, int channelConfig) {
        if(session.audioDevice == null){
            return;
        }
        // Buffer size, sample rate, source, format and channel settings pass through unchanged.
        session.audioDevice.fetchRecordData(session, audioData, sizeInBytes, sampleRate, audioSource, audioFormat, channelConfig);

    }

    @Override
    public int Terminate() {
        return 0;
    }
}

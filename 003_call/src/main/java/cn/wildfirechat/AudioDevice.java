package cn.wildfirechat;

/**
 * Where a call's captured audio comes from. Each call gets the session it records for.
 */
public interface AudioDevice {
    int initRecording(CallSession session);

    int startRecording(CallSession session);

    int stopRecording(CallSession session);

    /**
     * Fills audioData with sizeInBytes of captured audio in the given format.
     */
    void fetchRecordData(CallSession session, byte[] audioData, int sizeInBytes, int sampleRate, int audioSource, int audioFormat, int channelConfig);
}

/*
 * States reported through onCallStateUpdated; an ended call reports Idle just before onCallEnd.
 */
package cn.wildfirechat;

public enum CallState {
    kWFAVEngineStateIdle,
    kWFAVEngineStateOutgoing,
    kWFAVEngineStateIncomming,
    kWFAVEngineStateConnecting,
    kWFAVEngineStateConnected
}

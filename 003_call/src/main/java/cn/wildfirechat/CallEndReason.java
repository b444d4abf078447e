package cn.wildfirechat;

/**
 * The ordinal travels as "r" in the bye message, so the order is that of every other end.
 */
public enum CallEndReason {
    kWFAVCallEndReasonUnknown,
    kWFAVCallEndReasonSignalError,
    kWFAVCallEndReasonHangup,
    kWFAVCallEndReasonMediaError,
    kWFAVCallEndReasonRemoteHangup,
    kWFAVCallEndReasonTimeout,
    kWFAVCallEndReasonAllLeft,
    kWFAVCallEndReasonRemoteNetworkError
}

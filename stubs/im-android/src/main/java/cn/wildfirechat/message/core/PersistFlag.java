// Stand-in for the IM client SDK's PersistFlag: how the server keeps a message.
package cn.wildfirechat.message.core;

public enum PersistFlag {
    No_Persist,
    Transparent
}

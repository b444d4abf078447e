// Stand-in for the IM client SDK's Message: the call messages take it only as a parameter type.
package cn.wildfirechat.message;

public class Message {
}

package app.im.api;

/**
 * 发送文本消息
 */
public interface TextMessage2 extends ImMessage {
}

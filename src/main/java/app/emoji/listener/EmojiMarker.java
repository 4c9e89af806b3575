package app.emoji.listener;

/**
 * 标记接口
 */
public interface EmojiMarker {
}

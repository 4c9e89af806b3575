/*
 * Receives tapped emojis; a true result makes EmojiPanelAdapter record the emoji as recent.
 */
package app.emoji.picker;

import com.vanniktech.emoji.emoji.Emoji;

public interface EmojiSelectListener {
    boolean onEmojiSelected(Emoji emoji);
}

/*
 * Callback that receives an EmojiImageView and the Emoji displayed in it, both marked non-null.
 */
package app.emoji.listener;

import androidx.annotation.NonNull;

import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.emoji.Emoji;

public interface OnEmojiDisplayListener {
    void onEmojiDisplay(@NonNull EmojiImageView imageView, @NonNull Emoji emoji);
}

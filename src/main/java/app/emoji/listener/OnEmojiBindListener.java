/*
 * Callback that receives an EmojiImageView together with the Emoji being bound to it.
 */
package app.emoji.listener;

import androidx.annotation.NonNull;

import com.vanniktech.emoji.EmojiImageView;
import com.vanniktech.emoji.emoji.Emoji;

public interface OnEmojiBindListener {
    void onEmojiBind(@NonNull EmojiImageView imageView,@NonNull Emoji emoji);
}

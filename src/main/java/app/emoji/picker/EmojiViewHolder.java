/*
 * Shows one emoji in a grid cell and forwards taps on the whole item view to the select listener,
 * with whatever emoji was last bound.
 */
package app.emoji.picker;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;
import com.vanniktech.emoji.emoji.Emoji;
import com.lorrelix.social.xjfad.R;

public class EmojiViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public Emoji emoji;
    public final TextView emojiText;
    public final EmojiSelectListener listener;

    public EmojiViewHolder(@NonNull View itemView, EmojiSelectListener listener2) {
        super(itemView);
        emojiText = itemView.findViewById(R.id.emoji);
        listener = listener2;
        itemView.setOnClickListener(this);
    }

    public void bind(Emoji emoji2) {
        // Stored so that onClick reports this cell's current emoji after RecyclerView recycles the
        // holder for another position.
        emoji = emoji2;
        emojiText.setText(emoji2.getUnicode(), TextView.BufferType.SPANNABLE);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        EmojiSelectListener emojiSelectListener = listener;
        if (emojiSelectListener != null) {
            // The listener's boolean result is ignored here; the recent-emoji wrapper in
            // EmojiPanelAdapter acts on it.
            emojiSelectListener.onEmojiSelected(emoji);
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
}

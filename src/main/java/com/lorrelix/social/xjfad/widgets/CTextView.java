/*
 * A text view that replaces any typeface it is given with one of two bundled font resources. Bold
 * requests get the first font and every other request, including null, gets the second. The
 * constructor runs the inherited typeface through this override so inflated views switch fonts
 * immediately.
 */
package com.lorrelix.social.xjfad.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import androidx.core.content.res.ResourcesCompat;

public class CTextView extends AppCompatTextView {
    public CTextView(Context context) {
        this(context, null);
    }

    /**
     * Calling setTypeface here routes the XML-set typeface through the override below.
     */
    public CTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getTypeface());
    }

    @Override
    public void setTypeface(@Nullable Typeface tf) {
        Typeface typeface;
        if (tf != null && tf.isBold()) {
            typeface = ResourcesCompat.getFont(getContext(), 2131296259);
        } else {
            typeface = ResourcesCompat.getFont(getContext(), 2131296258);
        }
        super.setTypeface(typeface);
    }

    @Override
    public void setTypeface(@Nullable Typeface tf, int style) {
        Typeface typeface;
        if (tf != null && tf.isBold()) {
            typeface = ResourcesCompat.getFont(getContext(), 2131296259);
        } else {
            typeface = ResourcesCompat.getFont(getContext(), 2131296258);
        }
        super.setTypeface(typeface, style);
    }
}

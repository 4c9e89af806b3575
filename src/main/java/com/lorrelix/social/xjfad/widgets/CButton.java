/*
 * A button that replaces any typeface it is given with one of two bundled font resources. Bold
 * requests get the first font and every other request, including null, gets the second. The
 * constructor passes the inherited typeface through the same override, so inflated buttons pick up
 * the font at once.
 */
package com.lorrelix.social.xjfad.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

import androidx.core.content.res.ResourcesCompat;

public class CButton extends AppCompatButton {
    public CButton(Context context) {
        // Passes null attributes so both creation paths run the font swap.
        this(context, null);
    }

    public CButton(Context context, AttributeSet attrs) {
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

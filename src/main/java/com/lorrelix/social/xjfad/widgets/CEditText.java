/*
 * An edit field that replaces every typeface it is given with one of two bundled font resources:
 * bold requests get the first font and all others the second. The constructor passes the inherited
 * typeface through that override.
 */
package com.lorrelix.social.xjfad.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;

import androidx.core.content.res.ResourcesCompat;

public class CEditText extends AppCompatEditText {
    public CEditText(Context context) {
        this(context, null);
    }

    public CEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after inflation, overriding any XML value, so a tap can always focus the field.
        setFocusableInTouchMode(true);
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

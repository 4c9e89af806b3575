/*
 * A tab strip that restyles every default tab label the library creates. Each label gets one line,
 * end ellipsis, centered text and the same bundled font resource.
 */
package com.lorrelix.social.xjfad.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.ogaclejapan.smarttablayout.SmartTabLayout;

public class CSmartTabLayout extends SmartTabLayout {
    public CSmartTabLayout(Context context) {
        super(context);
    }

    public CSmartTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CSmartTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public TextView createDefaultTabView(CharSequence title) {
        TextView textView = super.createDefaultTabView(title);
        // A fixed single line combined with END ellipsize cuts long titles with an ellipsis
        // instead of wrapping them, so tab heights stay equal.
        textView.setLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER);
        // The bold-request font is used for every tab, whatever typeface the library set.
        textView.setTypeface(ResourcesCompat.getFont(getContext(), 2131296259));
        return textView;
    }
}

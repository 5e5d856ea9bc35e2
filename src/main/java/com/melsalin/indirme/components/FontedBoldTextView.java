/*
 * Text view whose only constructor is the one used by XML inflation; every instance loads its bold
 * typeface from the assets folder anew.
 */
package com.melsalin.indirme.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FontedBoldTextView extends AppCompatTextView {

    public FontedBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Eurostile LT Bold.ttf"));
    }
}

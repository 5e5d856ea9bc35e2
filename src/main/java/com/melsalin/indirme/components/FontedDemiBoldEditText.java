/*
 * Edit text whose only constructor is the one used by XML inflation; every instance loads its
 * typeface from the assets folder anew.
 */
package com.melsalin.indirme.components;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class FontedDemiBoldEditText extends AppCompatEditText {

    public FontedDemiBoldEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/calibri.ttf"));
    }
}

/*
 * Pins the button's label to its inflated color state list, ignoring later single-color requests.
 */
package com.dravivio.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Keeps the text colors it was inflated with. Plain integer colors set later
 * are replaced by that state list.
 */
public final class PrivacyButton extends Button {

    /**
     * Field initializers run after the superclass constructor, so this captures colors already
     * applied from XML attributes.
     */
    private final ColorStateList labelColors = getTextColors();

    public PrivacyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public void setTextColor(int color) {
        // Calls made during the superclass constructor see a null field and pass through.
        if (labelColors == null) super.setTextColor(color);
        else super.setTextColor(labelColors);
    }
}

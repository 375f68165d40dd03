/*
 * An InputFilter that accepts an edit only if the whole resulting text parses to an integer
 * between the two bounds.
 */
package com.sf.minfinit.classes;

import android.text.InputFilter;
import android.text.Spanned;

public class MinMaxFilter implements InputFilter {

    private int mIntMin, mIntMax;

    public MinMaxFilter(int minValue, int maxValue) {
        this.mIntMin = minValue;
        this.mIntMax = maxValue;
    }

    public MinMaxFilter(String minValue, String maxValue) {
        this.mIntMin = Integer.parseInt(minValue);
        this.mIntMax = Integer.parseInt(maxValue);
    }

    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The value the field would hold: the new text in place of the replaced part.
            int input = Integer.parseInt(dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
            if (isInRange(mIntMin, mIntMax, input))
                return null;
        } catch (NumberFormatException ignored) { }
        // Returning the empty string drops the typed text, and returning null above keeps it. Text
        // that is not a number, such as a lone "-", is rejected.
        return "";
    }

    /**
     * The bounds may be given in either order: (10, 1) accepts the same 1 to 10 as (1, 10).
     */
    private boolean isInRange(int a, int b, int c) {
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

}

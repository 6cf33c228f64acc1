/*
 * Accepts an edit only if the text it would produce parses as an integer within the inclusive
 * range min to max.
 */
package com.jalnoMex.utils;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Ввод целого числа в пределах от min до max: другой ввод отбрасывается
 */
public class InputFilterMinMax implements InputFilter {

    private final int min, max;

    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Rebuilds the text as it would be after the edit. For example, dest "12" with "3" typed
        // at the end gives "123"; with min 1 and max 100 that is out of range, and returning ""
        // drops the typed characters.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        try {
            int value = Integer.parseInt(result);
            return value >= min && value <= max ? null : "";
        } catch (NumberFormatException e) {
            return "";
        }
    }
}

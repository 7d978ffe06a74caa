// Stand-in for the chart library, written for this project from the calls its pages make.
package com.github.mikephil.charting.formatter;

import java.util.Locale;

/** Labels a value with a fixed number of decimals, e.g. 3 digits gives "1.500". */
public class DefaultValueFormatter extends ValueFormatter {
    private final String pattern;

    public DefaultValueFormatter(int digits) {
        this.pattern = "%." + Math.max(0, digits) + "f";
    }

    @Override
    public String getFormattedValue(float value) {
        if (value == 0f) {
            value = 0f; // prints -0 as 0
        }
        // Thousands are not grouped here, so 1500 gives "1500.000"; MPAndroidChart's DecimalFormat
        // groups them, as "1,500.000".
        return String.format(Locale.ROOT, pattern, value);
    }
}

// Stand-in for the chart library, written for this project from the calls its pages make.
package com.github.mikephil.charting.formatter;

/** Labels a value with the string at its index (the value rounded); "" outside the array. */
public class IndexAxisValueFormatter extends ValueFormatter {
    private final String[] values;

    public IndexAxisValueFormatter(String[] values) {
        this.values = values == null ? new String[0] : values.clone();
    }

    @Override
    public String getFormattedValue(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return "";
        }
        int index = Math.round(value);
        // MPAndroidChart also returns "" when rounding goes up, e.g. 2.6; this gives the label at
        // index 3.
        if (index < 0 || index >= values.length || values[index] == null) {
            return "";
        }
        return values[index];
    }
}

// Stand-in for the chart library, written for this project from the calls its pages make.
package com.github.mikephil.charting.components;

/** A text drawn in the plot's bottom-right corner when enabled and not empty. */
public class Description extends ComponentBase {
    /**
     * Empty by default, unlike MPAndroidChart, whose default is "Description Label".
     */
    private String text = "";

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }
}

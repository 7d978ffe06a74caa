// Stand-in for the chart library, written for this project from the calls its pages make.
package com.github.mikephil.charting.components;

/** A value axis; the left one sets the plotted y range, each draws its labels on its side. */
public class YAxis extends AxisBase {
}

// Stand-in for MPAndroidChart 2.2's com.github.mikephil.charting.components.Legend (the chart
// stand-in draws a legend row of the data set labels while it is enabled).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}

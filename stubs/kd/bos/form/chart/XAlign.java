// Stand-in for the host platform: horizontal alignment of a chart's title or legend.
package kd.bos.form.chart;

public enum XAlign {
    left, center, right
}

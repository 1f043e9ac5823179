// Stand-in for the host platform: vertical alignment of a chart's title or legend.
package kd.bos.form.chart;

public enum YAlign {
    top, center
}

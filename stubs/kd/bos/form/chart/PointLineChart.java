// Stand-in for the host platform: a point-line chart: a category axis and one line per series.
package kd.bos.form.chart;

public class PointLineChart extends Chart {
    private Axis xAxis;

    public Axis createXAxis(String name, AxisType type) {
        xAxis = new Axis(type);
        return xAxis;
    }

    public Axis createYAxis(String name, AxisType type) {
        return new Axis(type);
    }

    public LineSeries createLineSeries(String name) {
        LineSeries line = new LineSeries(name);
        series.add(line);
        return line;
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        props.put("legendAlign", x + " " + y);
    }

    @Override
    protected String title() {
        return super.title() + " x " + xAxis;
    }
}

// Stand-in for the host platform: a pie (or ring) chart with a title in its centre.
package kd.bos.form.chart;

public class PieChart extends Chart {
    public PieSeries createSeries(String name) {
        PieSeries pie = new PieSeries(name);
        series.add(pie);
        return pie;
    }

    public void setShowTitle(boolean show) {
        props.put("showTitle", show);
    }

    public void setTitlePropValue(String key, Object value) {
        props.put("title." + key, value);
    }

    public void addTooltip(String key, Object value) {
        props.put("tooltip." + key, value);
    }

    public void setLegendPropValue(String key, Object value) {
        props.put("legend." + key, value);
    }
}

// Stand-in for the host platform: a filter condition (property, operator, value), chained with and/or
// from left to right. standin.Query evaluates it on data objects.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<String> nestOps = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestOps.add("and");
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestOps.add("or");
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilter> getNests() {
        return nests;
    }

    public List<String> getNestOps() {
        return nestOps;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (value == null ? "" : " " + value));
        for (int i = 0; i < nests.size(); i++) {
            sb.append(' ').append(nestOps.get(i)).append(" (").append(nests.get(i)).append(')');
        }
        return sb.toString();
    }

    /** Points the condition at another property. */
    public void __setProperty(String property) {
        this.property = property;
    }
}

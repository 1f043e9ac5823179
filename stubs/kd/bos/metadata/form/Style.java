// Stand-in for the host platform: the style of a control built at run time.
package kd.bos.metadata.form;

public class Style {
    private Margin margin;
    private Padding padding;
    private String border;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Padding getPadding() {
        return padding;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public String getBorder() {
        return border;
    }

    /** The same border on all four sides, as "1px solid #d7d7e5". */
    public void setBorder(String border) {
        this.border = border;
    }
}

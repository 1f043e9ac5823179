package kd.taxc.tctrc.common.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;

/**
 * 运行时构建的标签、面板及其样式
 */
public class LabelUtils {
    private LabelUtils() {
    }

    /** 标签：颜色或字重为空的不设置 */
    public static LabelAp createLabelAp(String key, String text, int fontSize, String foreColor, String backColor, String fontWeight) {
        LabelAp label = createLabel1(key, text, null);
        label.setFontSize(fontSize);
        if (StringUtil.isNotEmpty(foreColor)) {
            label.setForeColor(foreColor);
        }
        if (StringUtil.isNotEmpty(backColor)) {
            label.setBackColor(backColor);
        }
        if (StringUtil.isNotEmpty(fontWeight)) {
            label.setFontWeight(fontWeight);
        }
        return label;
    }

    /** 标签：key、文字，样式可为空 */
    public static LabelAp createLabel1(String key, String text, Style style) {
        LabelAp label = new LabelAp();
        label.setKey(key);
        label.setName(new LocaleString(text));
        if (style != null) {
            label.setStyle(style);
        }
        return label;
    }

    /** 抽样条件明细：标题与内容两个标签 */
    public static FlexPanelAp createSampleItemDetailFlex(String key, String title, String text) {
        FlexPanelAp flex = new FlexPanelAp();
        flex.setKey(key);
        flex.getItems().add(createLabelAp(key + "_title", title, 14, "#212121", "", "600"));
        flex.getItems().add(createLabelAp(key + "_text", text, 12, "#666666", "", ""));
        return flex;
    }

    /** 内边距：上、下、左、右，空的不设置 */
    public static void setPadding(Style style, String top, String bottom, String left, String right) {
        style.setPadding(sides(new Padding(), top, bottom, left, right));
    }

    /** 外边距：上、下、左、右，空的不设置 */
    public static void setMargin(Style style, String top, String bottom, String left, String right) {
        style.setMargin(sides(new Margin(), top, bottom, left, right));
    }

    private static <T extends Margin> T sides(T sides, String top, String bottom, String left, String right) {
        sides.setTop(top);
        sides.setBottom(bottom);
        sides.setLeft(left);
        sides.setRight(right);
        return sides;
    }

    /** 四边相同的边框，如 "1px solid #d7d7e5" */
    public static void setBorder(Style style, String border) {
        style.setBorder(border);
    }
}

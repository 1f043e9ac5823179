/*
 * A mutable holder for one rule condition: an element, an operator text and a contrast value, read
 * and written through plain getters and setters. Element carries an id and a display value.
 * ContrastValue carries either another Element or a fixed value text, and nothing here checks
 * which of the two is filled or whether both are.
 */
package kd.taxc.tctrc.common.entity;

/**
 * 风险规则的一个条件（规则 json_tag 中的一项）：要素 运算符 对比值（数值或另一要素）
 */
public class FilterElement {
    private Element element;
    /**
     * The operator is kept as the raw text the caller sets; no set of allowed operators is checked
     * here.
     */
    private String operator;
    private ContrastValue contrastValue;

    public Element getElement() {
        return element;
    }

    public void setElement(Element element) {
        this.element = element;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public ContrastValue getContrastValue() {
        return contrastValue;
    }

    public void setContrastValue(ContrastValue contrastValue) {
        this.contrastValue = contrastValue;
    }

    /** 要素：id 与显示值 */
    public static class Element {
        private String id;
        private String value;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /** 对比值：另一要素或固定数值 */
    public static class ContrastValue {
        /**
         * Filled when the comparison is against another element, while value holds a fixed number;
         * the setters accept anything, so both may be set or both null.
         */
        private Element element;
        private String value;

        public Element getElement() {
            return element;
        }

        public void setElement(Element element) {
            this.element = element;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}

/*
 * Holds one item of an element's calculation breakdown, with a fixed kind and name. For element
 * items, RiskCalSerivce fills in the code, value, flags and start date afterwards.
 */
package kd.taxc.tctrc.common.element;

import java.util.Date;

/**
 * 要素计算过程的一项：要素（type 1，可点击）或运算符（type 0）
 */
public class Formula {
    /**
     * "1" marks an element item and "0" an operator item. Operator items carry only their trimmed
     * text in name.
     */
    private final String type;
    private final String name;
    private String code;
    /**
     * Values are kept as text. RiskCalSerivce stores the string "null" here when no element result
     * exists.
     */
    private String value;
    private String isEmptyField;
    private String isDenominatorZero;
    private Date startDate;

    public Formula(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getIsEmptyField() {
        return isEmptyField;
    }

    public void setIsEmptyField(String isEmptyField) {
        this.isEmptyField = isEmptyField;
    }

    public String getIsDenominatorZero() {
        return isDenominatorZero;
    }

    public void setIsDenominatorZero(String isDenominatorZero) {
        this.isDenominatorZero = isDenominatorZero;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }
}

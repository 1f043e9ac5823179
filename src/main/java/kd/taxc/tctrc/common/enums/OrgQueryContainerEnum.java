/*
 * Maps the query fields of an organization picker to fields of tctb_tax_main, and builds one
 * combined QFilter from their values. getQFilter reads each field's value from the view's model,
 * except for the field that just changed, whose new values the caller passes in. It ANDs an "in"
 * condition for every field that has values, and gives null when no field has any.
 */
package kd.taxc.tctrc.common.enums;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 组织选择页的查询字段，及其在税务主体信息（tctb_tax_main）上对应的字段
 */
public enum OrgQueryContainerEnum {
    /** 纳税人类型（多选，逗号分隔） */
    TAXPAYER_TYPE("taxpayertype", "taxpayertype"),
    /** 组织属性（多选基础资料） */
    ORG_ATTR("orgattr", "orgattr");

    private final String code;
    private final String field;

    OrgQueryContainerEnum(String code, String field) {
        this.code = code;
        this.field = field;
    }

    /** 按查询字段标识取，不是查询字段时为 null */
    public static OrgQueryContainerEnum getEnumByCode(String code) {
        for (OrgQueryContainerEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 各查询字段的条件相与：changed 字段取 changedValues，其余取页面上的值；都为空时返回 null
     */
    public static QFilter getQFilter(OrgQueryContainerEnum changed, List<?> changedValues, IFormView view) {
        QFilter result = null;
        for (OrgQueryContainerEnum e : values()) {
            // For the changed field the passed list is used even when it is empty, so clearing
            // that field drops its condition whatever the model still holds.
            List<?> vals = e == changed ? changedValues : valuesOf(view.getModel().getValue(e.code));
            if (vals != null && !vals.isEmpty()) {
                QFilter filter = new QFilter(e.field, "in", vals);
                result = result == null ? filter : result.and(filter);
            }
        }
        return result;
    }

    /**
     * Multi-select base data gives one Long per row, read from fbasedataid_id. Any other value is
     * split on commas and its non-blank parts are kept untrimmed, so "1,,2" gives "1" and "2".
     * Null gives an empty list.
     */
    private static List<Object> valuesOf(Object value) {
        List<Object> result = new ArrayList<>();
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                result.add(row.getLong("fbasedataid_id"));
            }
        } else if (value != null) {
            for (String part : String.valueOf(value).split(",")) {
                if (!part.trim().isEmpty()) {
                    result.add(part);
                }
            }
        }
        return result;
    }
}

/*
 * One operation code. getName passes its Chinese name, the key OperateCodeEnum_ plus the code, and
 * the taxc-tctrc-common resource project to ResManager.loadKDString.
 */
package kd.taxc.tctrc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 操作日志的操作编码
 */
public enum OperateCodeEnum {
    RECALCULATE("recal", "重新计算");

    private final String code;
    private final String name;

    OperateCodeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getName() {
        return ResManager.loadKDString(name, "OperateCodeEnum_" + code, "taxc-tctrc-common");
    }
}

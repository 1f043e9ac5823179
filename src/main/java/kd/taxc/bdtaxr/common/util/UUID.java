/*
 * Returns a random UUID as 32 hex characters, with its hyphens removed.
 */
package kd.taxc.bdtaxr.common.util;

/**
 * 生成不带横线的随机标识，可作控件 key
 */
public class UUID {
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}

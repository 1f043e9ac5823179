// Stand-in for the host platform: object helpers (null, empty text, collection, map or array count as empty).
package kd.bos.dataentity.utils;

public class ObjectUtils extends org.apache.commons.lang3.ObjectUtils {
}

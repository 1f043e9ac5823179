// Stand-in for the host platform: collection helpers.
package kd.bos.orm.util;

public class CollectionUtils extends org.apache.commons.collections.CollectionUtils {
}

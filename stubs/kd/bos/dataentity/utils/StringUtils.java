// Stand-in for the host platform: its string helpers, the same as commons-lang3's.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}

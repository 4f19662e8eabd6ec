// Stand-in for the platform's string helpers: hands on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(String text) {
        return org.apache.commons.lang3.StringUtils.isBlank(text);
    }

    public static boolean isNotBlank(String text) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(text);
    }
}

// Stand-in for the platform's log factory: hands on to a java.util.logging logger per class.
package kd.bos.logging;

import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return Logger.getLogger(type.getName())::info;
    }
}

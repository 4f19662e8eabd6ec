// Stand-in for the platform's resource manager: no translations here, so the text itself.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}

// Stand-in for the platform's distributed page cache: one in-memory map per page id, shared by its instances.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final Map<String, String> values;

    public PageCache(String pageId) {
        values = PAGES.computeIfAbsent(pageId, id -> new ConcurrentHashMap<>());
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}

// Stand-in for the platform's field permission service: the unreadable fields are a comma-separated
// list that the page cache holds under CAN_NOT_READ_FIELDS.
package kd.bos.list;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.cache.PageCache;

public class ListFieldPermissionHelper {
    public static final String CAN_NOT_READ_FIELDS = "canNotReadFields";
    private final PageCache pageCache;

    public ListFieldPermissionHelper(PageCache pageCache) {
        this.pageCache = pageCache;
    }

    public Set<String> getCanNotReadFields(String appId, String entityName) {
        String fields = pageCache.get(CAN_NOT_READ_FIELDS);
        return StringUtils.isBlank(fields) ? new HashSet<>() : new HashSet<>(Arrays.asList(fields.split(",")));
    }
}

/*
 * Pushes asynchronously computed list sum results to the browser client for one list control,
 * optionally adding a timeout message. Each public send method first gets the fields the current
 * user cannot read for the entity and passes them with the results to SumDataViewHelper to build
 * the control data. The result is wrapped as an InvokeControlMethod call of setFieldSumData, then
 * in a sendDynamicFormAction addressed to pageId. It is serialized to JSON and sent through
 * MsgSendFactory to rootPageId.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.SummaryResult;
import kd.bos.form.MessageTypes;
import kd.bos.list.ListFieldPermissionHelper;
import kd.bos.list.SumDataViewHelper;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.mvc.cache.PageCache;

import org.jetbrains.annotations.NotNull;

class BillListAsyncSumCommander {
    public static final String BOS_FORM_MVC = "bos-form-mvc";

    private String rootPageId;
    private String pageId;
    private List<String> groupBySumFields;
    private String checkRightAppId;
    private MainEntityType mainEntityType;
    private ListFieldPermissionHelper fieldPermHelper;

    BillListAsyncSumCommander(String rootPageId, String pageId, List<String> groupBySumFields, String appId, MainEntityType mainEntityType) {
        this.rootPageId = rootPageId;
        this.pageId = pageId;
        this.groupBySumFields = groupBySumFields;
        this.checkRightAppId = appId;
        this.mainEntityType = mainEntityType;
        // The permission helper reads the page cache of pageId, the list page itself, not
        // rootPageId, which is only used as the message destination.
        this.fieldPermHelper = new ListFieldPermissionHelper(new PageCache(pageId));
    }

    /**
     * Returns a mutable one-element list so callers such as sendTimeOut can append further
     * top-level actions next to the wrapped one; those extra actions are not addressed to pageId.
     */
    private List<Map<String, Object>> wrapPageId(List<?> acts) {
        List<Map<String, Object>> dyactions = new ArrayList<Map<String, Object>>();
        Map<String, Object> dyaction = new HashMap<>();
        dyaction.put("a", "sendDynamicFormAction");
        Map<String, Object> arg = new HashMap<>();
        arg.put("pageId", pageId);
        arg.put("actions", acts);
        List<Object> paras = new ArrayList<>();
        paras.add(arg);
        dyaction.put("p", paras);
        dyactions.add(dyaction);
        return dyactions;
    }

    /**
     * The args entry is a list whose only element is the whole params list, so the control method
     * receives all assembled sum rows as its single argument; the outer "p" is again a one-element
     * list holding the key, methodname and args map.
     */
    private List<Map<String, Object>> invokeMethod(String key, String methodName, List<Map<String, Object>> params) {
        List<Map<String, Object>> dyactions = new ArrayList<Map<String, Object>>();
        Map<String, Object> dyaction = new HashMap<>();
        dyaction.put("key", key);
        dyaction.put("methodname", methodName);
        List<List<Map<String, Object>>> paras = new ArrayList<>(10);
        paras.add(params);
        dyaction.put("args", paras);
        dyactions.add(createAction("InvokeControlMethod", createListParams(dyaction)));
        return dyactions;
    }

    private List<Map<String, Object>> createActionList(String actionName, Map<String, Object> param) {
        List<Map<String, Object>> dyactions = new ArrayList<Map<String, Object>>();
        dyactions.add(createAction(actionName, param));
        return dyactions;
    }

    @NotNull
    private static Map<String, Object> createAction(String actionName, Map<String, Object> param) {
        Map<String, Object> dyaction = new HashMap<>();
        dyaction.put("a", actionName);
        dyaction.put("p", createListParams(param));
        return dyaction;
    }

    /**
     * Unlike the overload above, the parameter list is used as given rather than being wrapped in
     * a new one-element list.
     */
    private static Map<String, Object> createAction(String actionName, List<Map<String, Object>> param) {
        Map<String, Object> dyaction = new HashMap<>();
        dyaction.put("a", actionName);
        dyaction.put("p", param);
        return dyaction;
    }

    @NotNull
    private static List<Map<String, Object>> createListParams(Map<String, Object> param) {
        List<Map<String, Object>> actionList = new ArrayList<>();
        actionList.add(param);
        return actionList;
    }

    /**
     * The hidden fields are looked up on every send, so a permission change between query and send
     * is reflected. Both full and page-level summaries go to the client in one setFieldSumData
     * call.
     */
    void sendNormal(List<SummaryResult> summaryResults, List<SummaryResult> pageSummaryResults, String controlKey) {
        Set<String> canNotReadFields = fieldPermHelper.getCanNotReadFields(checkRightAppId, mainEntityType.getName());
        MsgSendFactory.getSender().send(rootPageId, SerializationUtils.toJsonString(wrapPageId(invokeMethod(controlKey,
                "setFieldSumData", SumDataViewHelper.assembleSumResults(summaryResults, pageSummaryResults, groupBySumFields,
                        canNotReadFields, mainEntityType)))));
    }

    /**
     * Only builds a showMessage action with the default message type; nothing is sent here, and
     * the caller must add it to an action list and send that.
     */
    private Map<String, Object> createShowMessageAction(String message, String detail) {
        Map<String, Object> param = new HashMap<>();
        param.put("msg", message);
        param.put("detail", detail);
        param.put("messageType", MessageTypes.Default);
        List<Map<String, Object>> actionList = new ArrayList<>();
        actionList.add(param);
        Map<String, Object> dyaction = new HashMap<>();
        dyaction.put("a", "showMessage");
        dyaction.put("p", actionList);
        return dyaction;
    }

    /**
     * Page-level summaries are passed as an empty list because a timed-out query yields none. The
     * timeout notice is appended after the wrapped control call, so the client gets both in a
     * single message to rootPageId.
     */
    void sendTimeOut(List<SummaryResult> summaryResults, String controlKey) {
        Set<String> canNotReadFields = fieldPermHelper.getCanNotReadFields(checkRightAppId, mainEntityType.getName());
        List<Map<String, Object>> actions = wrapPageId(invokeMethod(controlKey, "setFieldSumData", SumDataViewHelper.assembleSumResults(summaryResults,
                new ArrayList<SummaryResult>(0), groupBySumFields, canNotReadFields, mainEntityType)));
        actions.add(createShowMessageAction(ResManager.loadKDString("合计查询超时", "SumQuery_0", BOS_FORM_MVC),
                ResManager.loadKDString("合计查询超时，请尝试缩小查询范围。", "SumQuery_1", BOS_FORM_MVC)));
        MsgSendFactory.getSender().send(rootPageId, SerializationUtils.toJsonString(actions));
    }

}

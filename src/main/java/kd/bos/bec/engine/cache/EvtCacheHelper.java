/*
 * Drops entries from the distributed cache returned by PluginUtil.getDisCache(), removing one key
 * per call. A key is either a fixed name or a prefix followed by an event number or subscription
 * id, so removing the event "abc" deletes "bec_event_abc". The list methods remove one key per
 * element and do nothing for an empty list.
 */
package kd.bos.bec.engine.cache;

import java.util.List;

import kd.bos.bec.util.PluginUtil;

/**
 * @Description 事件中心缓存：清除引擎在分布式缓存中保存的数据，下次使用时由引擎重新加载
 */
public class EvtCacheHelper {

    /** 事件的订阅，键为前缀加事件编码 */
    public static final String SUBSCRIPTION_PREFIX = "bec_subscription_";

    /** 事件定义，键为前缀加事件编码 */
    public static final String EVENT_PREFIX = "bec_event_";

    /** 异常白名单 */
    public static final String WHITELIST = "bec_whitelist";

    /** 订阅的异常白名单，键为前缀加订阅id */
    public static final String WHITELIST_PREFIX = "bec_whitelist_";

    /** 事件队列配置 */
    public static final String EVTQUEUE = "bec_evtqueue";

    /** 执行超时规则 */
    public static final String RULEOVERTIMES = "bec_ruleovertimes";

    private EvtCacheHelper() {
    }

    /**
     * A null list fails in the loop. Elements are appended as text, so a null element gives
     * "bec_subscription_null".
     */
    public static void removeCacheSubscriptionMap(List<String> eventNumbers) {
        for (String eventNumber : eventNumbers) {
            PluginUtil.getDisCache().remove(SUBSCRIPTION_PREFIX + eventNumber);
        }
    }

    public static void removeCacheEventMap(List<String> eventNumbers) {
        for (String eventNumber : eventNumbers) {
            PluginUtil.getDisCache().remove(EVENT_PREFIX + eventNumber);
        }
    }

    public static void removeWhiteList() {
        PluginUtil.getDisCache().remove(WHITELIST);
    }

    public static void removeWhiteListMap(List<String> subscriptionIds) {
        for (String subscriptionId : subscriptionIds) {
            PluginUtil.getDisCache().remove(WHITELIST_PREFIX + subscriptionId);
        }
    }

    public static void removeEvtQueue() {
        PluginUtil.getDisCache().remove(EVTQUEUE);
    }

    public static void removeRuleOvertimes() {
        PluginUtil.getDisCache().remove(RULEOVERTIMES);
    }
}

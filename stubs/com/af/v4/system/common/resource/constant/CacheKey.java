// Stand-in for the resource module's CacheKey: Redis keys of cached logic results.
package com.af.v4.system.common.resource.constant;

/**
 * 缓存键
 */
public class CacheKey {

    public static String getLogicDataCacheKey(String logicName, String key) {
        return "LogicData@" + logicName + ":" + key;
    }
}

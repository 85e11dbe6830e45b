/*
 * Runs named logic scripts and reports how each run went. `run` looks up the logic resource
 * through `LogicMapper` and picks a data source. It builds a variable map for the script and
 * evaluates the source with `Expression`. Every run, whether local or remote through a per-service
 * Feign client, goes through `logicMonitor`. That method switches the data source around the work,
 * turns failures into `LogicException`, and logs the elapsed time. Results of resources flagged
 * for caching are stored through `RedisService`, under keys built from the logic name and the
 * parameter text. `deleteCache` later removes those keys with a wildcard.
 */
package com.af.v4.system.common.logic.service;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.expression.Expression;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.resource.constant.CacheKey;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.common.resource.mapper.PluginMapper;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs inside a transaction that rolls back on any `Exception`, checked ones
 * included.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class LogicService {

    private static final Logger LOGGER          = LoggerFactory.getLogger(LogicService.class);
    private static final org.apache.logging.log4j.Logger LOG4J_LOGGER = LogManager.getLogger(LogicService.class);
    private final LogicNewTranService          logicNewTranService;
    private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;
    private final LogicMapper                  logicMapper;
    /**
     * The executor bean named "logicAsyncTaskExecutor" is used only by `runAsync`.
     */
    private final ThreadPoolTaskExecutor       taskExecutor;
    private final ApplicationUtils             applicationUtils;
    private final RedisService                 redisService;

    public LogicService(
            LogicNewTranService logicNewTranService,
            DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory,
            LogicMapper logicMapper,
            @Qualifier("logicAsyncTaskExecutor")
            ThreadPoolTaskExecutor taskExecutor,
            ApplicationUtils applicationUtils,
            RedisService redisService) {
        this.logicNewTranService = logicNewTranService;
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;
        this.logicMapper = logicMapper;
        this.taskExecutor = taskExecutor;
        this.applicationUtils = applicationUtils;
        this.redisService = redisService;
    }

    /**
     * These static helpers forward to `DynamicDataSource`, so callers and scripts can change the
     * data source used by later work.
     */
    public static void setDataSource(String dataSourceName) {
        DynamicDataSource.setDataSource(dataSourceName);
    }

    public static void pollDataSource() {
        DynamicDataSource.pollDataSource();
    }

    /**
     * 获取数据源
     *
     * @param dataSourceName 指定数据源
     * @param resource       逻辑资源
     * @return 数据源名称
     */
    private static String getDataSourceName(String dataSourceName, LogicMapper.LogicResource resource) {
        String dataSource;
        // Precedence is the explicit argument, then the data source mapped on the resource, then
        // the one currently active; for example, a null argument with a resource mapped to "x"
        // yields "x".
        if (dataSourceName == null) {
            String mappingDataSource = resource.getDataSource();
            if (mappingDataSource != null) {
                dataSource = mappingDataSource;
            } else {
                dataSource = DynamicDataSource.getDataSource();
            }
        } else {
            dataSource = dataSourceName;
        }
        return dataSource;
    }

    /**
     * 检查是否存在指定逻辑
     *
     * @param logicName 逻辑名称
     * @return 是否存在该逻辑
     */
    public boolean has(String logicName) {
        return logicMapper.hasResource(logicName);
    }

    /**
     * 运行Logic
     *
     * @param logicName      Logic的名称
     * @param param          参数
     * @param dataSourceName 使用的数据源，null表示使用逻辑配置的数据源或当前数据源
     * @return Logic执行结果
     */
    public Object run(String logicName, JSONObject param, String dataSourceName) {
        // The `logicName` given here is the lookup key, while the resource's alias is what gets
        // logged and reported in errors.
        LogicMapper.LogicResource resource = logicMapper.getResource(logicName);
        String name = resource.getAlias();
        boolean cache = resource.isCache();
        String dataSource = getDataSourceName(dataSourceName, resource);
        LOGGER.info("执行Logic[{}]，useCache: {}，params: {}，dataSource：{}", name, cache, param, dataSource);

        // 处理弃用标记
        if (resource.isDeprecated()) {
            String replacedBy = resource.getReplacedBy();
            if (replacedBy != null) {
                LOGGER.warn("Logic[{}]已标记废弃，可能会在后续版本中移除，请迁移到新API[{}]", name, replacedBy);
            } else {
                LOGGER.warn("Logic[{}]已标记废弃，可能会在后续版本中移除", name);
            }
        }
        String source = resource.getSource();
        // The plugin map is copied so that the entries added below never change the shared plugin
        // map. These fixed keys are put after the copy, so they override any plugin with the same
        // name.
        Map<String, Object> params = new HashMap<>(PluginMapper.getPluginMap());
        params.put("data", param);
        params.put("log", LOG4J_LOGGER);
        params.put("ENV", applicationUtils.getValues());
        params.put("RESOURCE", resource.getJsonParams());
        // Passing this service in lets a script call other logic.
        params.put("logic", this);
        // The parameters are serialized once, before the script runs. The cache key and error
        // reports therefore reflect the input as received, even if the script later mutates the
        // `data` object.
        String paramText = param.toString();
        // The work is wrapped in a supplier so it runs only when invoked, either directly below or
        // by the cache lookup.
        Supplier<Object> action = () -> logicMonitor(resource.getAlias(), resource.getPath(), dataSource, paramText, () -> runExpression(source, params));
        if (cache) {
            // The key uses the lookup name plus the exact parameter text, so the same parameters
            // serialized with different key order or spacing get separate entries; `deleteCache`
            // builds keys the same way.
            return redisService.getOrSet(CacheKey.getLogicDataCacheKey(logicName, paramText), action);
        }
        return action.get();
    }

    /**
     * 运行Logic
     *
     * @param name  Logic的名称
     * @param param 参数
     * @return Logic执行结果
     */
    public Object run(String name, JSONObject param) {
        return run(name, param, null);
    }

    /**
     * 运行Logic
     *
     * @param name     Logic的名称
     * @param paramStr 参数的字符串形式
     * @return Logic执行结果
     */
    public Object run(String name, String paramStr) {
        return run(name, buildLogicParams(paramStr));
    }

    /**
     * 异步运行Logic
     *
     * @param name  Logic的名称
     * @param param 参数
     * @return Logic执行结果
     */
    public CompletableFuture<Object> runAsync(String name, JSONObject param) {
        // A failure is logged and the future completes with null, so callers see the same value
        // for a failed run as for a logic that returned null.
        return CompletableFuture.supplyAsync(() -> run(name, param), taskExecutor).exceptionally(throwable -> {
            LOGGER.error("异步请求发生异常.", throwable);
            return null;
        });
    }

    /**
     * 异步运行Logic
     *
     * @param name     Logic的名称
     * @param paramStr 参数的字符串形式
     * @return Logic执行结果
     */
    public CompletableFuture<Object> runAsync(String name, String paramStr) {
        return runAsync(name, buildLogicParams(paramStr));
    }

    /**
     * 远程调用logic，不会使用本地缓存。默认的数据源取决于远程服务。
     *
     * @param serviceName 远程服务名称
     * @param logicName   逻辑名称
     * @param params      参数
     * @return 结果
     */
    public JSONObject remoteRun(String serviceName, String logicName, String params) {
        LOGGER.info("远程调用{}的Logic[{}]，参数：{}", serviceName, logicName, params);
        // The path passed here is a readable service URL used only for logging and error details,
        // and the data source argument is null.
        return (JSONObject) logicMonitor(logicName,
                "http://" + serviceName + "/logic/" + logicName,
                null,
                params,
                () -> {
                    // The Feign client is fetched per call, keyed by the target service name.
                    RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, serviceName);
                    R<Object> logicResult = remoteLogicService.run(logicName, params, "inner");
                    return logicResult.parseResponseJson();
                });
    }

    /**
     * 远程调用logic，不会使用本地缓存。默认的数据源取决于远程服务。
     *
     * @param serviceName 远程服务名称
     * @param logicName   逻辑名称
     * @param params      参数
     * @return 结果
     */
    public JSONObject remoteRun(String serviceName, String logicName, JSONObject params) {
        return remoteRun(serviceName, logicName, params.toString());
    }

    /**
     * 在当前数据源内运行表达式
     *
     * @param source 表达式
     * @param params 参数
     * @return 结果
     */
    public Object runExpression(String source, Map<String, Object> params) {
        return Expression.run(source, params);
    }

    private ServiceException buildServiceException(String logicName, String logicPath, String logicParams, Exception ex) {
        // Only the direct cause of the caught exception is examined, after unwrapping a reflective
        // `InvocationTargetException` to its target. For example, a `LogicException` thrown by
        // script code reached through reflection arrives as ex → `InvocationTargetException` →
        // `LogicException`. It is rebuilt with its message and code, and the original is kept
        // nested.
        Throwable cause = ex.getCause();
        if (cause instanceof InvocationTargetException targetException) {
            cause = targetException.getTargetException();
        }
        if (cause instanceof LogicException logicException) {
            return new LogicException(logicException.getMessage(), logicException.getCode(), ex, logicName, logicParams, logicPath, logicException);
        } else if (cause instanceof ServiceException serviceException) {
            return new LogicException(serviceException.getMessage(), serviceException.getCode(), ex, logicName, logicParams, logicPath);
        } else {
            // Any other cause, or no cause at all, produces a generic `LogicException` that
            // carries only the caught exception plus the logic name, parameters and path.
            return new LogicException(ex, logicName, logicParams, logicPath);
        }
    }

    private JSONObject buildLogicParams(String paramStr) {
        JSONObject param = null;
        // Text trimmed to the form "<...>" is treated as XML and stored whole under "xml". A JSON
        // array is wrapped under "arr". Any other JSON value, such as a bare string or number,
        // leaves the result null.
        paramStr = paramStr.trim();
        if (paramStr.startsWith("<") &&
                paramStr.endsWith(">")) { // xml
            param = new JSONObject();
            param.put("xml", paramStr);
        } else {
            Object json = new JSONTokener(paramStr).nextValue();
            if (json instanceof JSONObject jsonObj) { // json
                param = jsonObj;
                // An envelope with a non-null "data" object is unwrapped. For example,
                // {"data":{"a":1},"b":2} becomes
                // {"a":1,"standardData":"{\"data\":{\"a\":1},\"b\":2}"}. When "data" is absent,
                // null or not an object, the whole object is used as is.
                if (!param.isNull("data")) {
                    Object dataParam = param.get("data");
                    if (dataParam instanceof JSONObject) {
                        param = (JSONObject) dataParam;
                        // Re-parsing the original text records the complete envelope, including
                        // fields outside "data", as a string on the unwrapped object.
                        param.put("standardData", new JSONObject(paramStr).toString());
                    }
                }
            } else if (json instanceof JSONArray jsonArr) { // arr
                param = new JSONObject();
                param.put("arr", jsonArr);
            }
        }
        return param;
    }

    private Object logicMonitor(String name, String path, String dataSource, String params, Supplier<Object> business, Supplier<Object> finallyFun) {
        // The start time is taken before the data source switch, so the logged duration includes
        // switching, any exception conversion and the extra finally step.
        long begin = System.currentTimeMillis();
        try {
            return DynamicDataSource.withDataSource(dataSource, business);
        } catch (Exception e) {
            // Every `Exception` from the work leaves as a `LogicException` carrying the logic
            // name, path and parameter text.
            throw buildServiceException(name, path, params, e);
        } finally {
            // 执行附加的finally逻辑
            if (finallyFun != null) {
                // The extra step runs whether the work succeeded or failed, and its return value
                // is discarded.
                finallyFun.get();
            }

            long time = System.currentTimeMillis() - begin;
            String engMessage = "Logic[" + name + "]处理耗时:" + time + "ms";
            // The duration decides the log level: 8000 ms or more logs an error, 4000 to 7999 ms a
            // warning, and less an info line; for example, a 5000 ms run logs a warning.
            if (time >= 8000) {
                LOGGER.error(engMessage);
            } else if (time >= 4000) {
                LOGGER.warn(engMessage);
            } else {
                LOGGER.info(engMessage);
            }
        }
    }

    private Object logicMonitor(String name, String path, String dataSource, String params, Supplier<Object> business) {
        return logicMonitor(name, path, dataSource, params, business, null);
    }

    /**
     * 清除Logic的缓存
     *
     * @param logicName Logic的名称
     */
    public void deleteCache(String logicName) {
        // A "*" in place of the parameter text builds a pattern that matches the cached results
        // for every parameter variant of this logic. All matching keys are fetched and then
        // deleted in one call.
        String cacheKey = CacheKey.getLogicDataCacheKey(logicName, "*");
        Iterable<String> cacheKeyList = redisService.getKeys(cacheKey);
        redisService.deleteList(cacheKeyList);
        LOGGER.info("手动清除Logic[{}]缓存完成", logicName);
    }
}

/*
 * Integration tests of LogicService that share one Spring context, built from LogicExample, across
 * the whole class. They rely on the classpath logic registry defining logics such as sum, echo,
 * bad, cached and pluginFail. They also need a Redis server at localhost:6379, which
 * deleteCacheLeavesOtherLogics opens directly. Data-source tests push onto the test thread's
 * data-source stack and must pop in finally, so that later tests on that thread see none.
 */
package com.af.v4.system.common.logic;

import com.af.v4.system.api.RemoteLogicServer;
import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.resource.constant.CacheKey;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.jexl3.JexlException;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import redis.clients.jedis.Jedis;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class LogicServiceTest {

    /**
     * The sum logic adds a and b, which gives the 3 asserted by several tests.
     */
    private static final String SUM_PARAMS = "{\"a\":1,\"b\":2}";
    private static AnnotationConfigApplicationContext context;
    private static LogicService logicService;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext(LogicExample.class);
        logicService = context.getBean(LogicService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void has() {
        // has only checks whether the name is registered; it does not run the logic.
        assertTrue(logicService.has("sum"));
        assertFalse(logicService.has("missing"));
    }

    @Test
    void runGivesScriptItsContext() {
        Object result = logicService.run("sum", new JSONObject(SUM_PARAMS));
        // Besides the sum, the result carries unit and env entries that the call's parameters
        // lack, so the script receives more context than the passed JSON.
        assertEquals(Map.of("sum", 3, "unit", "yuan", "env", true), result);
    }

    @Test
    void runParsesParameterText() {
        // Text that is neither a JSON object nor an array is trimmed and passed under xml: " <a/>
        // " arrives as "<a/>".
        assertEquals("<a/>", ((JSONObject) logicService.run("echo", " <a/> ")).get("xml"));
        // For an object holding data, data's fields become top-level parameters (a=1), and the
        // whole original text is kept as standardData, from which b=2 is read back.
        JSONObject unwrapped = (JSONObject) logicService.run("echo", "{\"data\":{\"a\":1},\"b\":2}");
        assertEquals(1, unwrapped.get("a"));
        assertEquals(2, new JSONObject(unwrapped.getString("standardData")).get("b"));
        // A JSON array arrives under arr, here with two elements.
        assertEquals(2, ((JSONObject) logicService.run("echo", "[1,2]")).getJSONArray("arr").length());
        assertThrows(NullPointerException.class, () -> logicService.run("echo", "5"));
    }

    @Test
    void runChoosesDataSourceOnlyWhileRunning() {
        // An explicit data-source argument is what the logic sees, whatever else is configured.
        assertEquals("explicit", logicService.run("mappedDataSource", new JSONObject(), "explicit"));
        LogicService.setDataSource("current");
        try {
            // Here the logic's own mapped data source wins over the current one set above, though
            // not over an explicit argument.
            assertEquals("mapped", logicService.run("mappedDataSource", new JSONObject()));
            assertEquals("current", logicService.run("dataSource", new JSONObject()));
            // The current source is still in place after run, so run's own switch does not disturb
            // the caller's stack.
            assertEquals("current", DynamicDataSource.getDataSource());
        } finally {
            LogicService.pollDataSource();
        }
        // With nothing pushed, the logic sees null.
        assertNull(logicService.run("dataSource", new JSONObject()));
    }

    @Test
    void runWrapsFailuresIntoLogicExceptions() {
        // A script error becomes a LogicException that names the logic and keeps the JEXL
        // exception as its cause.
        LogicException scriptError = assertThrows(LogicException.class, () -> logicService.run("bad", new JSONObject()));
        assertEquals("bad", scriptError.getLogicName());
        assertInstanceOf(JexlException.class, scriptError.getCause());

        // A plugin's ServiceException keeps its code and message inside the LogicException.
        LogicException pluginError = assertThrows(LogicException.class, () -> logicService.run("pluginFail", new JSONObject()));
        assertEquals(403, pluginError.getCode());
        assertEquals("插件失败", pluginError.getMessage());

        // When nested calls pluginFail, the outer exception names nested, its child names
        // pluginFail, and the child's 403 code carries up to the outer one.
        LogicException nestedError = assertThrows(LogicException.class, () -> logicService.run("nested", new JSONObject()));
        assertEquals("nested", nestedError.getLogicName());
        assertEquals("pluginFail", nestedError.getChildException().getLogicName());
        assertEquals(403, nestedError.getCode());
    }

    @Test
    void runAsyncCompletesWithNullOnFailure() throws Exception {
        assertEquals(3, ((Map<?, ?>) logicService.runAsync("sum", SUM_PARAMS).get()).get("sum"));
        // A failed run completes the future with null instead of failing it, so get() does not
        // throw.
        assertNull(logicService.runAsync("bad", new JSONObject()).get());
    }

    @Test
    void remoteRun() throws Exception {
        // Port 0 picks a free port; the server runs logics on this same service, so remoteRun
        // loops back.
        HttpServer server = RemoteLogicServer.start(logicService, 0);
        try {
            String serviceName = "localhost:" + server.getAddress().getPort();
            assertEquals(3, logicService.remoteRun(serviceName, "sum", new JSONObject(SUM_PARAMS)).get("sum"));
            String message = assertThrows(LogicException.class, () -> logicService.run("bad", "{}")).getMessage();
            // A remote failure surfaces as a LogicException carrying the same message as the local
            // run.
            assertEquals(message, assertThrows(LogicException.class, () -> logicService.remoteRun(serviceName, "bad", "{}")).getMessage());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void runExpression() {
        // x is 2, so x + 1 gives 3.
        assertEquals(3, logicService.runExpression("x + 1", Map.of("x", 2)));
    }

    @Test
    void runReusesCachedResultUntilDeleteCache() {
        Object first = logicService.run("cached", SUM_PARAMS);
        // The second call returns the stored value; after deleteCache the next call differs, which
        // requires the cached logic to produce a different result on each fresh run.
        assertEquals(first, logicService.run("cached", SUM_PARAMS));
        logicService.deleteCache("cached");
        assertNotEquals(first, logicService.run("cached", SUM_PARAMS));
        // Removes the entry the last call stored, so later runs start uncached.
        logicService.deleteCache("cached");
    }

    @Test
    void deleteCacheLeavesOtherLogics() {
        // Builds two keys with the same suffix for different logics, matching the keys the service
        // caches under.
        String ownKey = CacheKey.getLogicDataCacheKey("sum", "1");
        String otherKey = CacheKey.getLogicDataCacheKey("echo", "1");
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            jedis.set(ownKey, "1");
            jedis.set(otherKey, "1");
            // Only keys of the sum logic go; the echo key with the same suffix survives.
            logicService.deleteCache("sum");
            assertFalse(jedis.exists(ownKey));
            assertTrue(jedis.exists(otherKey));
            // Cleans up the surviving key; the own key is already gone.
            jedis.del(otherKey);
        }
    }
}

// Stand-in for the resource module's LogicMapper: the logic registry, read from classpath logic.json.
package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.exception.ServiceException;
import org.json.JSONObject;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Logic资源映射
 */
@Component
public class LogicMapper {

    private final JSONObject registry = new JSONObject(read("logic.json"));

    static String read(String path) {
        try {
            return new ClassPathResource(path).getContentAsString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public boolean hasResource(String alias) {
        return registry.has(alias);
    }

    public LogicResource getResource(String alias) {
        if (!hasResource(alias)) {
            throw new ServiceException("Logic[" + alias + "]不存在", 404);
        }
        return new LogicResource(alias, registry.getJSONObject(alias));
    }

    /**
     * Logic资源
     */
    public static class LogicResource {

        private final String alias;
        private final JSONObject config;

        LogicResource(String alias, JSONObject config) {
            this.alias = alias;
            this.config = config;
        }

        public String getAlias() {
            return alias;
        }

        public String getPath() {
            return config.getString("path");
        }

        public String getSource() {
            return read(getPath());
        }

        public String getDataSource() {
            return config.optString("dataSource", null);
        }

        public boolean isCache() {
            return config.optBoolean("cache");
        }

        public boolean isDeprecated() {
            return config.optBoolean("deprecated");
        }

        public String getReplacedBy() {
            return config.optString("replacedBy", null);
        }

        public JSONObject getJsonParams() {
            return config.optJSONObject("params");
        }
    }
}

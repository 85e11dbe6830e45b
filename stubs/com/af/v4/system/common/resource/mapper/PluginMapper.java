// Stand-in for the resource module's PluginMapper: plugins named in classpath plugin.json.
package com.af.v4.system.common.resource.mapper;

import org.json.JSONObject;
import org.springframework.core.io.ClassPathResource;

import java.util.HashMap;
import java.util.Map;

/**
 * 插件映射
 */
public class PluginMapper {

    private static final Map<String, Object> PLUGIN_MAP = load();

    private static Map<String, Object> load() {
        Map<String, Object> plugins = new HashMap<>();
        if (new ClassPathResource("plugin.json").exists()) {
            JSONObject config = new JSONObject(LogicMapper.read("plugin.json"));
            try {
                for (String name : config.keySet()) {
                    plugins.put(name, Class.forName(config.getString(name)).getDeclaredConstructor().newInstance());
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("插件加载失败", e);
            }
        }
        return plugins;
    }

    public static Map<String, Object> getPluginMap() {
        return PLUGIN_MAP;
    }
}

// Stand-in for the redis module's RedisService: GET/SET, KEYS and DEL through Jedis.
package com.af.v4.system.common.redis;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import redis.clients.jedis.Jedis;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Redis服务
 */
@Component
public class RedisService {

    private final String host;
    private final int port;

    public RedisService(@Value("${redis.host:localhost}") String host, @Value("${redis.port:6379}") int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * 取缓存值，没有时执行supplier并缓存其结果(JSON)
     */
    public Object getOrSet(String key, Supplier<Object> supplier) {
        try (Jedis jedis = new Jedis(host, port)) {
            String cached = jedis.get(key);
            if (cached != null) {
                return new JSONObject(cached).opt("value");
            }
            Object value = supplier.get();
            jedis.set(key, new JSONObject().put("value", value).toString());
            return value;
        }
    }

    public Set<String> getKeys(String pattern) {
        try (Jedis jedis = new Jedis(host, port)) {
            return jedis.keys(pattern);
        }
    }

    public void deleteList(Iterable<String> keys) {
        List<String> keyList = new ArrayList<>();
        keys.forEach(keyList::add);
        if (!keyList.isEmpty()) {
            try (Jedis jedis = new Jedis(host, port)) {
                jedis.del(keyList.toArray(new String[0]));
            }
        }
    }
}

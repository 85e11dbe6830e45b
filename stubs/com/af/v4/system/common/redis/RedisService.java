// Stand-in for the redis module's RedisService: KEYS and DEL through Jedis.
package com.af.v4.system.common.redis;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import redis.clients.jedis.Jedis;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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

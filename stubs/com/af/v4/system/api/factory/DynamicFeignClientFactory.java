// Stand-in for the api module's DynamicFeignClientFactory: plain Feign clients on http://{serviceName}.
package com.af.v4.system.api.factory;

import com.af.v4.system.common.core.domain.R;
import feign.Feign;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.stereotype.Component;

import java.nio.charset.StandardCharsets;

/**
 * 动态Feign客户端工厂
 */
@Component
public class DynamicFeignClientFactory<T> {

    public T getFeignClient(Class<T> type, String serviceName) {
        return Feign.builder()
                .decoder((response, resultType) -> {
                    JSONObject json = new JSONObject(new JSONTokener(response.body().asReader(StandardCharsets.UTF_8)));
                    return new R<>(json.optIntegerObject("code", null), json.optString("msg", null), json.opt("data"));
                })
                .target(type, "http://" + serviceName);
    }
}

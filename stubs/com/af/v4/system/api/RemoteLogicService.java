// Stand-in for the api module's RemoteLogicService: the Feign client of a service's /logic endpoint.
package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;
import feign.Headers;
import feign.Param;
import feign.RequestLine;

/**
 * 远程Logic服务
 */
public interface RemoteLogicService {

    @RequestLine("POST /logic/{logicName}")
    @Headers({"Content-Type: application/json", "X-From-Source: {source}"})
    R<Object> run(@Param("logicName") String logicName, String params, @Param("source") String source);
}

// Stand-in for the core module's R: the response of a service call.
package com.af.v4.system.common.core.domain;

import com.af.v4.system.common.core.exception.ServiceException;
import org.json.JSONObject;

/**
 * 响应信息主体
 */
public class R<T> {

    private final Integer code;
    private final String msg;
    private final T data;

    public R(Integer code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    /**
     * 解析响应数据，失败时抛出业务异常
     *
     * @return 响应数据
     */
    public JSONObject parseResponseJson() {
        if (code == null || code != 200) {
            throw new ServiceException(msg, code);
        }
        return (JSONObject) data;
    }
}

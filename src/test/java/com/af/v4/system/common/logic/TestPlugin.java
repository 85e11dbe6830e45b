/*
 * Test plugin: dataSource reports the calling thread's current data-source name, and fail always
 * throws a ServiceException carrying the given code.
 */
package com.af.v4.system.common.logic;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;

/**
 * 测试插件
 */
public class TestPlugin {

    public String dataSource() {
        return DynamicDataSource.getDataSource();
    }

    public Object fail(Integer code) {
        throw new ServiceException("插件失败", code);
    }
}

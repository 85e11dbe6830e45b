// Stand-in for the datasource module's DynamicDataSource: a per-thread stack of data-source names.
package com.af.v4.system.common.datasource;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;

/**
 * 动态数据源
 */
public class DynamicDataSource {

    private static final ThreadLocal<Deque<String>> DATA_SOURCES = ThreadLocal.withInitial(ArrayDeque::new);

    public static void setDataSource(String dataSourceName) {
        DATA_SOURCES.get().push(dataSourceName);
    }

    public static void pollDataSource() {
        DATA_SOURCES.get().poll();
    }

    /**
     * 获取当前数据源，null表示默认数据源
     */
    public static String getDataSource() {
        return DATA_SOURCES.get().peek();
    }

    /**
     * 在指定数据源内执行，null表示使用当前数据源
     */
    public static <T> T withDataSource(String dataSourceName, Supplier<T> supplier) {
        if (dataSourceName == null) {
            return supplier.get();
        }
        setDataSource(dataSourceName);
        try {
            return supplier.get();
        } finally {
            pollDataSource();
        }
    }
}

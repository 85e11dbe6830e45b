// Stand-in for the application utilities: the process's environment variables.
package com.af.v4.system.common.liuli.utils;

import org.springframework.stereotype.Component;

import java.util.Map;

/**
 * 应用工具
 */
@Component
public class ApplicationUtils {

    public Map<String, String> getValues() {
        return System.getenv();
    }
}

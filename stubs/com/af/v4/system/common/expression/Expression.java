// Stand-in for the expression module: scripts run on Apache Commons JEXL 3.
package com.af.v4.system.common.expression;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;

import java.util.Map;

/**
 * 表达式执行
 */
public class Expression {

    // Scripts are the application's own code, so every class and member is open to them.
    private static final JexlEngine ENGINE = new JexlBuilder().permissions(JexlPermissions.UNRESTRICTED).create();

    public static Object run(String source, Map<String, Object> params) {
        return ENGINE.createScript(source).execute(new MapContext(params));
    }
}

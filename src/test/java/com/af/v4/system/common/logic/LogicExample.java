/*
 * Runs one logic from the command line and prints what each LogicService entry point gives for it.
 * The Spring context scans com.af.v4 to find the service. The remote call goes through a
 * RemoteLogicServer started inside this same process, so it loops back to the same service.
 * Afterwards the logic's cached results are deleted.
 */
package com.af.v4.system.common.logic;

import com.af.v4.system.api.RemoteLogicServer;
import com.af.v4.system.common.logic.service.LogicService;
import com.sun.net.httpserver.HttpServer;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Logic服务示例：main(逻辑名称, 参数)
 */
@Configuration
@ComponentScan("com.af.v4")
public class LogicExample {

    public static void main(String[] args) throws Exception {
        // Both arguments are required: with fewer than two, this line or the next throws
        // ArrayIndexOutOfBoundsException.
        String logicName = args[0];
        String params = args[1];
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(LogicExample.class)) {
            LogicService logicService = context.getBean(LogicService.class);
            System.out.println("has: " + logicService.has(logicName));
            System.out.println("run: " + logicService.run(logicName, params));
            // get() blocks until the asynchronous run has finished.
            System.out.println("runAsync: " + logicService.runAsync(logicName, params).get());
            // Port 0 lets the system choose a free port, which is read back below to build the
            // service name.
            HttpServer server = RemoteLogicServer.start(logicService, 0);
            try {
                String serviceName = "localhost:" + server.getAddress().getPort();
                System.out.println("remoteRun: " + logicService.remoteRun(serviceName, logicName, params));
            } finally {
                // Stopping in finally releases the server even when remoteRun throws.
                server.stop(0);
            }
            // Removes the cached results this run may have stored, so a later run computes them
            // again.
            logicService.deleteCache(logicName);
        }
    }
}

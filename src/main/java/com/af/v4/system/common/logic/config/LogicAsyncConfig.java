/*
 * Registers the logicAsyncTaskExecutor thread pool bean; only the thread name prefix is set, so
 * pool sizes, queue capacity and rejection policy stay at ThreadPoolTaskExecutor's defaults.
 */
package com.af.v4.system.common.logic.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Logic异步执行配置
 */
@Configuration
public class LogicAsyncConfig {

    /**
     * Logic异步执行线程池
     *
     * @return 线程池
     */
    @Bean
    public ThreadPoolTaskExecutor logicAsyncTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // The prefix makes these pool threads recognisable by name in thread dumps and logs.
        executor.setThreadNamePrefix("logic-async-");
        return executor;
    }
}

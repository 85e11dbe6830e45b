package com.af.v4.system.common.logic.service;

import org.springframework.stereotype.Service;

/**
 * 新事务Logic服务
 */
@Service
public class LogicNewTranService {
}

package com.pelralio.suite.store.sync.server;

import com.pelralio.suite.store.sync.dto.SyncChangesResponse;
import com.pelralio.suite.store.sync.dto.SyncPullRequest;
import com.pelralio.suite.store.sync.dto.SyncPushRequest;
import com.pelralio.suite.store.sync.dto.SyncPushResponse;

import java.util.UUID;

import org.springframework.context.annotation.Profile;

/**
 * 手动同步服务接口 (Manual Sync Service Interface)
 * 
 * 提供基于版本号的手工触发式同步能力。
 */
@Profile({"dev", "prod", "migration"})
public interface SyncManualService {

    /**
     * 推送客户端变更到服务器
     * 
     * @param request 推送请求，包含设备ID和变更列表
     * @return 推送结果
     */
    SyncPushResponse pushChanges(SyncPushRequest request);

    /**
     * 从服务器拉取增量变更
     * 
     * @param request 拉取请求
     * @return 增量变更数据
     */
    SyncChangesResponse pullChanges(SyncPullRequest request);

    /**
     * 获取特定结构的最新版本号
     * 
     * @param structureId 结构ID
     * @return 最新版本号
     */
    Long getLatestSuiteDataVersion(UUID structureId);
    
}

package com.pelralio.suite.store.sync.server;

import java.time.OffsetDateTime;
import java.util.List;

import org.springframework.context.annotation.Profile;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * 冲突日志仓库
 */
@Profile({"dev", "prod", "migration"})
public interface SyncConflictLogRepository extends JpaRepository<SyncConflictLog, Long> {

        /**
         * 统计指定时间后各 Structure 的冲突条目数
         * 返回 [structureId, count]
         */
        @Query("""
                        SELECT c.structureId, COUNT(c)
                        FROM SyncConflictLog c
                        WHERE c.createdAt >= :since
                        GROUP BY c.structureId
                        """)
        List<Object[]> countByStructureSince(@Param("since") OffsetDateTime since);
}

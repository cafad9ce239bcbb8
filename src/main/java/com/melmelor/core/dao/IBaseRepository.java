package com.melmelor.core.dao;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

/**
 * 实体表仓库接口的基类
 *
 * @param <Entity> 实体的泛型
 */
@NoRepositoryBean
public interface IBaseRepository<Entity> extends JpaRepository<Entity, String>, JpaSpecificationExecutor<Entity>
{
    /**
     * 按大区与ID查找实体
     */
    Entity findByRegionAndId(String region, String id);

    /**
     * 按大区与ID删除实体
     */
    void deleteByRegionAndId(String region, String id);
}

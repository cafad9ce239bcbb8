package com.melmelor.core.dao;

import java.util.List;

import org.springframework.data.repository.NoRepositoryBean;

/**
 * 子实体表仓库接口的基类（父实体外键属性名为pid）
 *
 * @param <Entity> 子实体的泛型
 */
@NoRepositoryBean
public interface IBaseDetailRepository<Entity> extends IBaseRepository<Entity>
{
    /**
     * 按父实体ID与大区查找子实体
     */
    List<Entity> findAllByPidAndRegion(String pid, String region);

    /**
     * 按父实体ID与大区删除子实体
     */
    void deleteByPidAndRegion(String pid, String region);
}

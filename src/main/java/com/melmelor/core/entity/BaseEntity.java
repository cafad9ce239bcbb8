/*
 * Supplies the id, region, sort and audit columns shared by every subclass entity, plus two
 * stampers: baseCreate fills id, region and creation data from the current user, and baseUpdate
 * copies region and creation data from the stored entity while recording the updater.
 */
package com.melmelor.core.entity;

import com.melmelor.core.user.entity.UserEntity;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import org.springframework.util.StringUtils;

/**
 * 所有实体的基类
 */
@MappedSuperclass
public abstract class BaseEntity
{
    // 实体ID
    @Id
    @Column(name = "id")
    private String id;

    // 所在大区
    @Column(name = "region")
    private String region;

    // 顺序
    @Column(name = "sort")
    private int sort;

    // 创建人ID
    @Column(name = "create_user_id")
    private String createUserId;

    // 创建时间
    @Column(name = "create_time")
    private Date createTime;

    // 修改人ID
    @Column(name = "update_user_id")
    private String updateUserId;

    // 修改时间
    @Column(name = "update_time")
    private Date updateTime;

    /**
     * 设置创建信息：没有ID时生成新ID，大区取自当前用户
     * 
     * @param currentUser 当前用户
     */
    public void baseCreate(UserEntity currentUser)
    {
        // An id already set is kept; only a null or empty id gets a random UUID string.
        if (!StringUtils.hasLength(id))
        {
            id = UUID.randomUUID().toString();
        }
        // Region is taken from the current user, not from the entity.
        region = currentUser.getRegion();
        createUserId = currentUser.getId();
        createTime = new Date();
    }

    /**
     * 设置修改信息：大区与创建信息保持原实体的值
     * 
     * @param oldEntity 原始的实体
     * @param currentUser 当前用户
     */
    public void baseUpdate(BaseEntity oldEntity, UserEntity currentUser)
    {
        // Region and creation fields are copied from the stored entity, so an update keeps its
        // region and creator; the id is left as it is.
        region = oldEntity.getRegion();
        createUserId = oldEntity.getCreateUserId();
        createTime = oldEntity.getCreateTime();
        updateUserId = currentUser.getId();
        updateTime = new Date();
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getRegion()
    {
        return region;
    }

    public int getSort()
    {
        return sort;
    }

    public void setSort(int sort)
    {
        this.sort = sort;
    }

    public String getCreateUserId()
    {
        return createUserId;
    }

    public Date getCreateTime()
    {
        return createTime;
    }

    public String getUpdateUserId()
    {
        return updateUserId;
    }

    public Date getUpdateTime()
    {
        return updateTime;
    }
}

/*
 * Maps only the id column, for selection-list row types that do not carry the region or audit
 * columns of BaseEntity.
 */
package com.melmelor.core.entity;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * 选择列表中行的基类
 */
@MappedSuperclass
public abstract class BaseSelectEntity
{
    // 实体ID
    @Id
    @Column(name = "id")
    private String id;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }
}

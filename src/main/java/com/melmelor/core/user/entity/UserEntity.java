/*
 * Holds the operator's id and region, built by ApiRequestManager.getUser from request headers and
 * used to scope queries and caches by region.
 */
package com.melmelor.core.user.entity;

/**
 * 当前操作人
 */
public class UserEntity
{
    // 用户ID
    private String id;

    // 用户所在大区
    private String region;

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

    public void setRegion(String region)
    {
        this.region = region;
    }
}

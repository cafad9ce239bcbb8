/*
 * Caches one loaded value per region for the life of the service, loading it through the
 * subclass's loadData the first time a user of that region asks.
 */
package com.melmelor.core.generics.cacheservice;

import com.melmelor.core.api.enums.StatusCode;
import com.melmelor.core.exception.RestException;
import com.melmelor.core.user.entity.UserEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基础数据缓存服务的基类（代码表等）
 * 每个大区的数据首次取用时加载一次，之后保留在缓存中
 */
public abstract class BaseValueCacheService
{
    // 大区对应的数据
    private final Map<String, Object> cache = new ConcurrentHashMap<>();

    /**
     * 获得当前用户所在大区的数据
     * 
     * @param currentUser 当前用户
     * @return 大区的数据
     * @throws RestException
     */
    public Object getData(UserEntity currentUser)
    {
        // 登录检查
        if (currentUser == null)
        {
            throw new RestException(StatusCode.UNAUTHORIZED, "当前操作人无效！");
        }
        // computeIfAbsent runs loadData at most once per region key; a null result is not stored,
        // so it is loaded again on the next call.
        return cache.computeIfAbsent(currentUser.getRegion(), region -> loadData(currentUser));
    }

    /**
     * 加载当前用户所在大区的数据
     * 
     * @param currentUser 当前用户
     * @return 大区的数据
     */
    protected abstract Object loadData(UserEntity currentUser);
}

/*
 * Builds, for the current user, a map from order id to title. The base cache service keeps it: the
 * test shows a second read in the same region missing orders created after the first read.
 */
package com.melmelor.example;

import com.melmelor.core.dao.WhereSpecification;
import com.melmelor.core.generics.cacheservice.BaseValueCacheService;
import com.melmelor.core.user.entity.UserEntity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 订单标题缓存：大区内订单ID对应的标题
 */
@Service
public class OrderTitleCacheService extends BaseValueCacheService
{
    @Autowired
    private OrderRepository orderRepository;

    @Override
    protected Object loadData(UserEntity currentUser)
    {
        // LinkedHashMap keeps the repository's row order in the returned map.
        Map<String, String> titles = new LinkedHashMap<>();
        // The query is built from the current user; the tests show only that user's region comes
        // back.
        for (Order order : orderRepository.findAll(new WhereSpecification<Order>(null, currentUser)))
        {
            titles.put(order.getId(), order.getTitle());
        }
        return titles;
    }
}

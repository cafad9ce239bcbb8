/*
 * Item service whose list query joins each item to its order, so rows carry the order's title.
 */
package com.melmelor.example;

import com.melmelor.core.dao.EntityRepository;
import com.melmelor.core.dao.QueryInfo;
import com.melmelor.core.generics.service.GenericsEntityService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 订单明细服务：列表经自定义关联查询取得订单标题
 */
@Service
public class OrderItemService extends GenericsEntityService<OrderItem>
{
    @Autowired
    @EntityRepository
    private OrderItemRepository orderItemRepository;

    @Override
    protected QueryInfo createQueryInfo()
    {
        // T1 and orderTitle must match the tableAlias and fieldAlias on OrderItem.orderTitle. Rows
        // are limited to the region given as :param0.
        return new QueryInfo("SELECT T0.*, T1.title AS orderTitle FROM t_order_item T0 JOIN t_order T1 ON T1.id = T0.pid"
            + " WHERE T0.region = :param0", true);
    }
}

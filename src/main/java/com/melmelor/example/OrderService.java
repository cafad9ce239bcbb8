/*
 * Order service whose items are handled as a sub-entity by OrderItemService, keyed on the field
 * name orderItemList. It also supplies the blank template for new orders.
 */
package com.melmelor.example;

import com.melmelor.core.dao.EntityRepository;
import com.melmelor.core.generics.service.GenericsEntityService;
import com.melmelor.core.generics.service.SubEntityService;
import com.melmelor.core.user.entity.UserEntity;

import java.math.BigDecimal;
import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 订单服务（明细为子实体）
 */
@Service
public class OrderService extends GenericsEntityService<Order>
{
    @Autowired
    @EntityRepository
    private OrderRepository orderRepository;

    /**
     * The name must equal the Order field that holds the items.
     */
    @Autowired
    @SubEntityService(name = "orderItemList")
    private OrderItemService orderItemService;

    /**
     * Template returned by POST /api/orders?initial=true. It has no id, and the empty list lets a
     * client add items at once.
     */
    @Override
    public Order getInitialData(UserEntity currentUser)
    {
        Order order = new Order();
        order.setTitle("新订单");
        order.setAmount(BigDecimal.ZERO);
        order.setOrderItemList(new ArrayList<>());
        return order;
    }
}

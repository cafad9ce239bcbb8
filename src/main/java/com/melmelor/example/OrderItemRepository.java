package com.melmelor.example;

import com.melmelor.core.dao.IBaseDetailRepository;

/**
 * 订单明细表仓库接口
 */
public interface OrderItemRepository extends IBaseDetailRepository<OrderItem>
{
}

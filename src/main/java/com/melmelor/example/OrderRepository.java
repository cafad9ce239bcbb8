package com.melmelor.example;

import com.melmelor.core.dao.IBaseRepository;

/**
 * 订单表仓库接口
 */
public interface OrderRepository extends IBaseRepository<Order>
{
}

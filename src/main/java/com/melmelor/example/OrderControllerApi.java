/*
 * Serves read, modify and delete of one order under /api/orders/{id} through the generic
 * controller. The tests show 404 for an unknown id or an order from another region.
 */
package com.melmelor.example;

import com.melmelor.core.generics.api.rest.GenericsEntityControllerApi;
import com.melmelor.core.generics.service.EntityService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 单个订单的查询、修改与删除
 *
 */
@RestController
@RequestMapping("/api/orders/{id}")
public class OrderControllerApi extends GenericsEntityControllerApi<Order> {

	@Autowired
	@EntityService
	private OrderService orderService;
}

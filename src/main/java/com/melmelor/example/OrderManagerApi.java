/*
 * Serves the order collection at /api/orders: listing with conditions, sorting and paging,
 * creating, and batch modify with an array body.
 */
package com.melmelor.example;

import com.melmelor.core.generics.api.rest.GenericsEntityManagerApi;
import com.melmelor.core.generics.service.EntityService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 订单列表、创建与批量修改
 *
 */
@RestController
@RequestMapping("/api/orders")
public class OrderManagerApi extends GenericsEntityManagerApi<Order> {

	@Autowired
	@EntityService
	private OrderService orderService;
}

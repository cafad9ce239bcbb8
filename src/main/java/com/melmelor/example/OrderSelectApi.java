/*
 * Serves the order selection list at /api/order-select, built from a fixed query over t_order.
 */
package com.melmelor.example;

import com.melmelor.core.dao.QueryInfo;
import com.melmelor.core.generics.api.rest.GenericsEntitySelectApi;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 订单选择列表
 *
 */
@RestController
@RequestMapping("/api/order-select")
public class OrderSelectApi extends GenericsEntitySelectApi<OrderSelect> {

	@Override
	protected QueryInfo createQueryInfo() {
		// Selects only id and title, limited to the region given as :param0.
		return new QueryInfo("SELECT T0.id, T0.title FROM t_order T0 WHERE T0.region = :param0",false);
	}
}

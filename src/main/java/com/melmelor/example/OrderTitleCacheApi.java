/*
 * Serves the order-title map at /api/order-titles by handing the generic cache controller its
 * cache service.
 */
package com.melmelor.example;

import com.melmelor.core.generics.api.rest.BaseValueCacheControllerApi;
import com.melmelor.core.generics.cacheservice.BaseValueCacheService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 订单标题缓存
 *
 */
@RestController
@RequestMapping("/api/order-titles")
public class OrderTitleCacheApi extends BaseValueCacheControllerApi {

	@Autowired
	private OrderTitleCacheService orderTitleCacheService;

	/**
	 * The generic controller reads its data through the service returned here.
	 */
	@Override
	public BaseValueCacheService getService() {
		return orderTitleCacheService;
	}
}

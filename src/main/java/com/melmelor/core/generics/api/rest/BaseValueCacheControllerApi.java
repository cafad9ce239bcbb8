/*
 * Serves GET requests by passing the current request's user to the subclass-supplied cache
 * service's getData and returning that result; no other HTTP method is overridden here.
 */
package com.melmelor.core.generics.api.rest;

import com.melmelor.core.api.ApiProcessBase;
import com.melmelor.core.generics.cacheservice.BaseValueCacheService;

/**
 * BaseValueCache的Rest请求处理基类
 *
 */
public abstract class BaseValueCacheControllerApi extends ApiProcessBase {

	/**
	 * 获得BaseValueCache的Rest请求处理服务
	 * @return 服务类
	 */
	public abstract BaseValueCacheService getService();

	@Override
    protected Object doGet()throws Exception {
		return this.getService().getData(this.apiRequestManager.getUser());
	}

}

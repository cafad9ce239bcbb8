/*
 * Exposes the api.max-page-size setting, injected when Spring creates this service and falling
 * back to 100 when the property is unset.
 */
package com.melmelor.core.api.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Rest接口的配置服务
 *
 */
@Service
public class ApiConfigService {

	/**
	 * 每页最大条数，取自配置项api.max-page-size，未配置时为100
	 */
	@Value("${api.max-page-size:100}")
	private int maxPageSize;

	/**
	 * 得到每页最大条数
	 * @return 每页最大条数
	 */
	public int getMaxPageSize() {
		return maxPageSize;
	}
}

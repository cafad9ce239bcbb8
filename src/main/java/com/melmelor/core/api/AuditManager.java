/*
 * Holds a free-text operation result for the current request, set by handler code and read by
 * ApiProcessBase.process for the audit line.
 */
package com.melmelor.core.api;

import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

/**
 * 当前Rest请求的审计信息
 *
 */
@Component
@RequestScope
public class AuditManager {

	private String operateResult="";

	/**
	 * 设置操作结果
	 * @param operateResult 操作结果
	 */
	public void setOperateResult(String operateResult) {
		this.operateResult=operateResult;
	}

	/**
	 * 得到操作结果
	 * @return 操作结果
	 */
	public String getOperateResult() {
		return operateResult;
	}
}

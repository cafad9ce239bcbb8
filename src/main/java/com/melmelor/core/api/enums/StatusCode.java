/*
 * Maps each error category carried by a RestException to the HTTP status number that process sends
 * and writes into the error body.
 */
package com.melmelor.core.api.enums;

/**
 * Rest请求的状态码，每项带有对应的HTTP状态号
 *
 */
public enum StatusCode {
	OK(200),
	UNAUTHORIZED(401),
	NOT_FOUND(404),
	METHOD_NOT_ALLOWED(405),
	NOT_ACCEPTABLE(406),
	INTERNAL_SERVER_ERROR(500);

	private final int code;

	StatusCode(int code) {
		this.code=code;
	}

	/**
	 * 得到HTTP状态号
	 * @return HTTP状态号
	 */
	public int getCode() {
		return code;
	}
}

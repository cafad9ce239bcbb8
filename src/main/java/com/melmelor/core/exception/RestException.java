package com.melmelor.core.exception;

import com.melmelor.core.api.enums.StatusCode;

/**
 * 通用Rest异常
 *
 */
public class RestException extends RuntimeException{

	private static final long serialVersionUID = -7860708976162812762L;
	/**
	 * Default status when a subclass or path leaves the code unset; every constructor
	 * overwrites it.
	 */
	private StatusCode statusCode = StatusCode.OK;

	/**
	 * 构造方法
	 * @param statusCode 异常类型
	 * @param message 异常信息
	 */
	public RestException(StatusCode statusCode,String message) {
		super(message);
		this.statusCode=statusCode;
	}

	/**
	 * 构造方法
	 * @param statusCode 异常类型
	 * @param e 异常
	 */
	public RestException(StatusCode statusCode,Throwable e) {
		super(e);
		this.statusCode=statusCode;
	}

	/**
	 * 构造方法
	 * @param statusCode 异常类型
	 * @param message 异常信息
	 * @param e 异常
	 */
	public RestException(StatusCode statusCode,String message,Throwable e) {
		// The cause's message is appended directly after the given message with no separator, and
		// a null cause throws NullPointerException here.
		super(message+e.getMessage(),e);
		this.statusCode=statusCode;
	}

	/**
	 * 得到状态码
	 * @return 状态码
	 */
	public StatusCode getCode() {
		return statusCode;
	}

}

/*
 * Gives request-handling code the current request's path variables, query parameters, body text,
 * operator and total result count. Being request-scoped, each HTTP request gets its own instance,
 * so a count set by a hook is read back by ApiProcessBase.process for that same request only.
 */
package com.melmelor.core.api;

import com.melmelor.core.user.entity.UserEntity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.context.annotation.RequestScope;
import org.springframework.web.servlet.HandlerMapping;

/**
 * 当前Rest请求的参数、数据、操作人与响应数据总数
 *
 */
@Component
@RequestScope
public class ApiRequestManager {

	@Autowired
	private HttpServletRequest request;

	/**
	 * Null until setResponseDataCount is called; process treats null as "send no X-Total-Count
	 * header".
	 */
	private Integer responseDataCount=null;

	/**
	 * 得到路径参数
	 * @param name 参数名
	 * @return 参数值，没有时为null
	 */
	@SuppressWarnings("unchecked")
	public String getPathParam(String name) {
		// Spring MVC stores the matched URI template variables under this attribute; when it is
		// absent every lookup returns null.
		Map<String,String> pathParams=(Map<String,String>)request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
		return pathParams==null?null:pathParams.get(name);
	}

	/**
	 * 得到查询参数
	 * @param name 参数名
	 * @return 参数值，没有时为null
	 */
	public String getQueryParam(String name) {
		return request.getParameter(name);
	}

	/**
	 * 得到请求体
	 * @return 请求体文本
	 * @throws IOException 读取出错
	 */
	public String getRequestData() throws IOException {
		// Reads the body stream to its end and decodes it as UTF-8.
		return StreamUtils.copyToString(request.getInputStream(),StandardCharsets.UTF_8);
	}

	/**
	 * 得到当前操作人
	 * 登录不属于本库：服务前的登录网关在请求头X-User-Id与X-User-Region中传入已登录的用户
	 * @return 当前操作人，任一请求头缺失时为null
	 */
	public UserEntity getUser() {
		String id=request.getHeader("X-User-Id");
		String region=request.getHeader("X-User-Region");
		// Both headers must be non-empty, so an empty header counts the same as a missing one; a
		// new UserEntity is built on every call.
		if(!StringUtils.hasLength(id) || !StringUtils.hasLength(region)) {
			return null;
		}
		UserEntity user=new UserEntity();
		user.setId(id);
		user.setRegion(region);
		return user;
	}

	/**
	 * 设置响应数据总数（响应头X-Total-Count）
	 * @param count 数据总数
	 */
	public void setResponseDataCount(int count) {
		this.responseDataCount=count;
	}

	/**
	 * 得到响应数据总数
	 * @return 数据总数，未设置时为null
	 */
	public Integer getResponseDataCount() {
		return responseDataCount;
	}
}

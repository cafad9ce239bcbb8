/*
 * Routes GET, POST, PUT and DELETE on a subclass's mapped path through one process method, which
 * calls the matching doGet, doPost, doPut or doDelete hook and builds the response from its
 * result. A hook that is not overridden throws a RestException with METHOD_NOT_ALLOWED, so that
 * method answers 405. After the hook runs, process reads the request-scoped ApiRequestManager and
 * AuditManager, which the hook may have filled, to write one audit log line and to add an
 * X-Total-Count header.
 */
package com.melmelor.core.api;

import com.melmelor.core.api.enums.StatusCode;
import com.melmelor.core.exception.RestException;
import com.melmelor.core.user.entity.UserEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;

/**
 * Rest请求处理的基类
 * 子类为@RestController，由类上的@RequestMapping给出路径；GET、POST、PUT、DELETE分别交给doGet、doPost、doPut、doDelete
 *
 */
public abstract class ApiProcessBase {

	private static final Logger logger=LoggerFactory.getLogger(ApiProcessBase.class);

	@Autowired
	protected ApiRequestManager apiRequestManager;

	@Autowired
	protected AuditManager auditManager;

	@GetMapping
	public ResponseEntity<Object> get(HttpServletRequest request) {
		return this.process(request,this::doGet);
	}

	@PostMapping
	public ResponseEntity<Object> post(HttpServletRequest request) {
		return this.process(request,this::doPost);
	}

	@PutMapping
	public ResponseEntity<Object> put(HttpServletRequest request) {
		return this.process(request,this::doPut);
	}

	@DeleteMapping
	public ResponseEntity<Object> delete(HttpServletRequest request) {
		return this.process(request,this::doDelete);
	}

	protected Object doGet()throws Exception {
		throw new RestException(StatusCode.METHOD_NOT_ALLOWED,"不支持GET请求！");
	}

	protected Object doPost()throws Exception {
		throw new RestException(StatusCode.METHOD_NOT_ALLOWED,"不支持POST请求！");
	}

	protected Object doPut()throws Exception {
		throw new RestException(StatusCode.METHOD_NOT_ALLOWED,"不支持PUT请求！");
	}

	protected Object doDelete()throws Exception {
		throw new RestException(StatusCode.METHOD_NOT_ALLOWED,"不支持DELETE请求！");
	}

	/**
	 * 执行请求处理：成功时返回数据，出错时返回{"code": 状态号, "message": 信息}，之后记录审计日志
	 */
	private ResponseEntity<Object> process(HttpServletRequest request,Callable<Object> handler) {
		// Stays OK unless the hook throws; the status chosen here becomes both the HTTP status and
		// the code field of the error body.
		StatusCode status=StatusCode.OK;
		Object body;
		try {
			body=handler.call();
		}catch (RestException e) {
			// A RestException brings its own status and is not logged as an error, e.g. NOT_FOUND
			// gives HTTP 404 with {"code":404,"message":...}.
			status=e.getCode();
			body=this.createError(status,e.getMessage());
		}catch (Exception e) {
			// Any other exception is logged with its stack trace and answered as 500 with the
			// exception's message.
			logger.error("Rest请求处理出错",e);
			status=StatusCode.INTERNAL_SERVER_ERROR;
			body=this.createError(status,e.getMessage());
		}
		// The audit line is written after success and failure alike, so it sees any operate result
		// the hook set; the operator is logged as empty when the user headers are missing.
		UserEntity user=this.apiRequestManager.getUser();
		logger.info("审计：{} {} 操作人={} 状态={} 操作结果={}",request.getMethod(),request.getRequestURI(),
				user==null?"":user.getId(),status.getCode(),this.auditManager.getOperateResult());
		ResponseEntity.BodyBuilder response=ResponseEntity.status(status.getCode());
		// The header is added only when the hook called setResponseDataCount, e.g. a list hook
		// that set 37 gives X-Total-Count: 37.
		if(this.apiRequestManager.getResponseDataCount()!=null) {
			response.header("X-Total-Count",String.valueOf(this.apiRequestManager.getResponseDataCount()));
		}
		return response.body(body);
	}

	private Map<String,Object> createError(StatusCode status,String message) {
		Map<String,Object> error=new LinkedHashMap<String,Object>();
		error.put("code",status.getCode());
		error.put("message",message);
		return error;
	}
}

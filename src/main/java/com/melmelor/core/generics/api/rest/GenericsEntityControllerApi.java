/*
 * Handles single-entity GET, PUT and DELETE requests keyed by the "id" path parameter, delegating
 * each one to a GenericsEntityService that is found lazily on the subclass. Every handler first
 * tells the service which REST method is running. It then reads the id, calls the service with the
 * current user, and records "id=..." as the audit operation result.
 */
package com.melmelor.core.generics.api.rest;

import com.melmelor.core.api.ApiProcessBase;
import com.melmelor.core.api.enums.StatusCode;
import com.melmelor.core.entity.BaseEntity;
import com.melmelor.core.exception.RestException;
import com.melmelor.core.generics.service.EntityService;
import com.melmelor.core.generics.service.GenericsEntityService;
import com.melmelor.core.generics.service.GenericsServiceUtil;
import com.melmelor.core.util.ConvertUtils;

import java.lang.reflect.Field;

import org.springframework.util.StringUtils;

/**
 * 通用实体的GET、PUT、DELETE请求的处理基类
 *
 * @param <Entity> 实体的泛型
 */
public abstract class GenericsEntityControllerApi<Entity extends BaseEntity> extends ApiProcessBase {

	/**
	 * Found by reflection on the first getEntityService call and reused afterward.
	 */
	private GenericsEntityService<Entity> entityService;
	/**
	 * 获取实体服务
	 */
	@SuppressWarnings("unchecked")
	public GenericsEntityService<Entity> getEntityService(){
		// Scans only the fields declared directly on the concrete subclass and takes the first one
		// carrying @EntityService. If no field carries it, the field stays null and null is
		// returned. Any failure while reading the field is rethrown as a 500 RestException naming
		// the class.
		if(entityService==null) {
			synchronized(this) {
				if(entityService==null) {
					Class<?> c=this.getClass();
					Field[] fields = c.getDeclaredFields();
					for(Field field : fields){
						if(field.isAnnotationPresent(EntityService.class)){
							try {
								entityService=(GenericsEntityService<Entity>)GenericsServiceUtil.getInstanceProperty(field,this);
								break;
							} catch (Exception e) {
								throw new RestException(StatusCode.INTERNAL_SERVER_ERROR,"扫描实体服务【"+c.getName()+"】的实体服务实例时出错："+e.getLocalizedMessage(),e);
							}
						}
					}
				}
			}
		}
		return this.entityService;
	}

	/**
	 * 获取实体信息
	 */
	@Override
	@SuppressWarnings("unchecked")
    protected Object doGet()throws Exception {
		//设置当前服务执行的Rest方法
		this.getEntityService().setRestMethod(GenericsEntityService.RestMethodEnum.Get);
		// GET does not reject an empty id; the id is passed to getEntity as is.
		String id = ConvertUtils.getString(this.apiRequestManager.getPathParam("id"));
		this.auditManager.setOperateResult("id="+id);
		return this.getEntityService().getEntity(id,this.apiRequestManager.getUser());
	}

	/**
	 * 修改实体
	 */
	@Override
    protected Object doPut()throws Exception {
		//设置当前服务执行的Rest方法
		this.getEntityService().setRestMethod(GenericsEntityService.RestMethodEnum.Modify);
		String id = ConvertUtils.getString(this.apiRequestManager.getPathParam("id"));
		if(StringUtils.isEmpty(id)) {
			throw new RestException(StatusCode.NOT_ACCEPTABLE,"实体id无效！");
		}
		Entity entity=null;
		try {
			entity = this.getEntityService().parseJsonObject(this.apiRequestManager.getRequestData());
		}catch (Exception e) {
			throw new RestException(StatusCode.NOT_ACCEPTABLE,"实体数据格式不正确："+e.getLocalizedMessage());
		}
		// The id from the path replaces whatever id the request body carried, so the path decides
		// which entity is modified.
		entity.setId(id);
		boolean draft=ConvertUtils.getBoolean(this.apiRequestManager.getQueryParam("draft"));
		entity = this.getEntityService().modifyEntity(entity,draft,this.apiRequestManager.getUser());
		this.auditManager.setOperateResult("id="+entity.getId());
		return entity;
	}

	/**
	 * 删除实体
	 */
	@Override
    protected Object doDelete()throws Exception {
		//设置当前服务执行的Rest方法
		this.getEntityService().setRestMethod(GenericsEntityService.RestMethodEnum.Delete);
		String id = ConvertUtils.getString(this.apiRequestManager.getPathParam("id"));
		if(StringUtils.isEmpty(id)) {
			throw new RestException(StatusCode.NOT_ACCEPTABLE,"实体id无效！");
		}
		this.getEntityService().deleteEntity(id,this.apiRequestManager.getUser());
		this.auditManager.setOperateResult("id="+id);
		// After a successful delete, an empty string is returned as the response body.
		return "";
	}
}

/*
 * Handles collection-level requests for one entity type. GET returns a filtered, sorted page; PUT
 * modifies a JSON array of entities in one batch; POST creates one entity or returns initial data.
 * The entity service is found through the first @EntityService field declared on the concrete
 * subclass, and each handler sets the service's REST method before using it.
 */
package com.melmelor.core.generics.api.rest;

import com.melmelor.core.api.ApiProcessBase;
import com.melmelor.core.api.config.ApiConfigService;
import com.melmelor.core.api.enums.StatusCode;
import com.melmelor.core.dao.Condition;
import com.melmelor.core.entity.BaseEntity;
import com.melmelor.core.exception.RestException;
import com.melmelor.core.generics.service.EntityService;
import com.melmelor.core.generics.service.GenericsEntityService;
import com.melmelor.core.generics.service.GenericsServiceUtil;
import com.melmelor.core.util.ConvertUtils;

import java.lang.reflect.Field;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;

/**
 * 通用实体的POST、GET、PUT请求的处理基类
 *
 * @param <Entity> 实体的泛型
 */
public abstract class GenericsEntityManagerApi<Entity extends BaseEntity> extends ApiProcessBase {

	@Autowired
	protected ApiConfigService apiConfigService;

	private GenericsEntityService<Entity> entityService;
	/**
	 * 获取实体服务
	 */
	@SuppressWarnings("unchecked")
	public GenericsEntityService<Entity> getEntityService(){
		if(entityService==null) {
			synchronized(this) {
				if(entityService==null) {
					Class<?> c=this.getClass();
					Field[] fields = c.getDeclaredFields();
					for(Field field : fields){
						if(field.isAnnotationPresent(EntityService.class)){
							try {
								entityService=(GenericsEntityService<Entity>)GenericsServiceUtil.getInstanceProperty(field, this);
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

	@SuppressWarnings("unchecked")
    @Override
	protected Object doGet()throws Exception {
		//设置当前服务执行的Rest方法
		this.getEntityService().setRestMethod(GenericsEntityService.RestMethodEnum.Query);
		// conditions, orderBy, pageNum and pageSize all come from the query string and are passed
		// to the service unchanged.
		List<Condition> conditions=Condition.parseConditionArray(this.apiRequestManager.getQueryParam("conditions"));
		String orderBy = ConvertUtils.getString(this.apiRequestManager.getQueryParam("orderBy"));
		int pageNum=ConvertUtils.getInteger(this.apiRequestManager.getQueryParam("pageNum"));
		int pageSize=ConvertUtils.getInteger(this.apiRequestManager.getQueryParam("pageSize"));
		Page<Entity> page = this.getEntityService().getEntityList(conditions, orderBy, pageNum, pageSize,this.apiRequestManager.getUser());
		// The total element count is reported only for the first page (pageNum 0), so later pages
		// do not set it.
		if(pageNum==0) {
			this.apiRequestManager.setResponseDataCount((int)page.getTotalElements());
		}
		// The parsed conditions are written to the audit result only when the conditions parameter
		// produced a list.
		if(conditions!=null) {
			this.auditManager.setOperateResult("conditions="+conditions.toString());
		}
		return page.getContent();
	}

	@SuppressWarnings("unchecked")
    @Override
	protected Object doPut()throws Exception {
		//设置当前服务执行的Rest方法
		this.getEntityService().setRestMethod(GenericsEntityService.RestMethodEnum.ModifyBatch);
		List<Entity> entities = null;
		// A body that cannot be parsed as a JSON array becomes a 406 NOT_ACCEPTABLE RestException
		// carrying the parser's message, before any modification runs.
		try {
			entities=this.getEntityService().parseJsonArray(this.apiRequestManager.getRequestData());
		}catch (Exception e) {
			throw new RestException(StatusCode.NOT_ACCEPTABLE,"实体数据格式不正确："+e.getLocalizedMessage());
		}
		this.getEntityService().modifyEntityBatch(entities,this.apiRequestManager.getUser());
		// The audit result records the batch size, e.g. "count=3" for a three-element array.
		this.auditManager.setOperateResult("count="+entities.size());
		return "";
	}

	@SuppressWarnings("unchecked")
    @Override
	protected Object doPost()throws Exception {
		//设置当前服务执行的Rest方法
		this.getEntityService().setRestMethod(GenericsEntityService.RestMethodEnum.Create);
		// With initial=true the request body is ignored: the service's initial data for the user
		// is returned and nothing is created.
		boolean initial=ConvertUtils.getBoolean(this.apiRequestManager.getQueryParam("initial"));
		if(initial) {
			Entity entity=this.getEntityService().getInitialData(this.apiRequestManager.getUser());
			this.auditManager.setOperateResult("初始化数据");
			return entity;
		}
		Entity entity=null;
		try {
			entity = this.getEntityService().parseJsonObject(this.apiRequestManager.getRequestData());
		}catch (Exception e) {
			e.printStackTrace();
			throw new RestException(StatusCode.NOT_ACCEPTABLE,"实体数据格式不正确："+e.getLocalizedMessage());
		}
		// The draft flag and the parsed entity go to createEntity, and the entity it returns
		// supplies the id written to the audit record.
		boolean draft=ConvertUtils.getBoolean(this.apiRequestManager.getQueryParam("draft"));
		entity = this.getEntityService().createEntity(entity,draft,this.apiRequestManager.getUser());
		this.auditManager.setOperateResult("id="+entity.getId());
		return entity;
	}

}

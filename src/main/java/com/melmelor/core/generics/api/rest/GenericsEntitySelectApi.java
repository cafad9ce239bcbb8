/*
 * Runs a paged native SQL query for selection lists, built by a QueryInfo that subclasses supply
 * through createQueryInfo. doGet reads conditions, ordering and paging from the query string and
 * calls getEntityList. getEntityList clamps the page size, lets a hook adjust the conditions,
 * obtains data and count SQL, binds the values as param0, param1 and so on plus any custom
 * parameters, and wraps the rows in a Page. The QueryInfo and the entity class are cached on the
 * instance. The QueryInfo is instead rebuilt per request while a JDWP debugging agent is attached.
 */
package com.melmelor.core.generics.api.rest;

import com.melmelor.core.api.ApiProcessBase;
import com.melmelor.core.api.config.ApiConfigService;
import com.melmelor.core.api.enums.StatusCode;
import com.melmelor.core.dao.Condition;
import com.melmelor.core.dao.EntityResultTransformer;
import com.melmelor.core.dao.LinkColumn;
import com.melmelor.core.dao.OrderBy;
import com.melmelor.core.dao.QueryInfo;
import com.melmelor.core.entity.BaseSelectEntity;
import com.melmelor.core.exception.RestException;
import com.melmelor.core.user.entity.UserEntity;
import com.melmelor.core.util.ConvertUtils;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.hibernate.query.internal.NativeQueryImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.util.StringUtils;

/**
 * 实体选择列表的Rest请求处理基类
 *
 * @param <Entity> 查询结果的实体的泛型
 */
public abstract class GenericsEntitySelectApi<Entity extends BaseSelectEntity> extends ApiProcessBase {
	/**
	 * True when the JVM was started with a JDWP agent argument (-Xrunjdwp or -agentlib:jdwp);
	 * getQueryInfo then rebuilds the query info on every call instead of caching it.
	 */
	private static boolean isDebug=false;
	static {
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-Xrunjdwp") || arg.startsWith("-agentlib:jdwp")) {
            	isDebug=true;
                break;
            }
        }
    }

	@Autowired
	protected ApiConfigService apiConfigService;

	@PersistenceContext
	protected EntityManager em;

	protected volatile QueryInfo queryInfo=null;

	@SuppressWarnings("unchecked")
	@Override
	protected Object doGet()throws Exception {
		List<Condition> conditions=Condition.parseConditionArray(this.apiRequestManager.getQueryParam("conditions"));
		String orderBy = ConvertUtils.getString(this.apiRequestManager.getQueryParam("orderBy"));
		int pageNum=ConvertUtils.getInteger(this.apiRequestManager.getQueryParam("pageNum"));
		int pageSize=ConvertUtils.getInteger(this.apiRequestManager.getQueryParam("pageSize"));
		Page<Entity> page = this.getEntityList(conditions, orderBy, pageNum, pageSize,this.apiRequestManager.getUser());
		if(pageNum==0) {
			this.apiRequestManager.setResponseDataCount((int)page.getTotalElements());
		}
		if(conditions!=null) {
			this.auditManager.setOperateResult("conditions="+conditions.toString());
		}
		return page.getContent();
	}

	/**
	 * 获得分页查询列表页面数据
	 * @param conditions 查询条件
	 * @param order 查询的排序表达式
	 * @param pageNum 查询的页号
	 * @param pageSize 查询的每页数量
	 * @param currentUser 当前执行查询的用户
	 * @return 返回查询的分页结果页
	 */
	protected Page<Entity> getEntityList(List<Condition> conditions,String order,int pageNum,int pageSize,UserEntity currentUser) {
		if(currentUser==null) {
			throw new RestException(StatusCode.UNAUTHORIZED,"当前操作人无效！");
		}
		OrderBy orderBy=new OrderBy(order);
		// A non-positive or oversized page size falls back to the configured maximum; for example,
		// with a maximum of 100, both pageSize 0 and pageSize 500 become 100.
		if(pageSize<=0 || pageSize>this.apiConfigService.getMaxPageSize()) {
			pageSize=this.apiConfigService.getMaxPageSize();
		}
		PageRequest request = null;
		Sort sort = orderBy.toSort();
		if(sort!=null) {
			request = PageRequest.of(pageNum, pageSize, sort);
		}else {
			request = PageRequest.of(pageNum, pageSize);
		}
		// A null list is replaced with an empty one so that onPreGetEntityList can add conditions.
		if(conditions==null) {
			conditions=new ArrayList<Condition>();
		}
		this.onPreGetEntityList(conditions, orderBy, currentUser);

		Page<Entity> ret=null;
		QueryInfo queryInfo=this.getQueryInfo();

		// getCustomSql appends its values after the region. Entry i is bound below as the named
		// parameter param{i}, so the region is always param0.
		ArrayList<Object> paramList=new ArrayList<Object>();
		paramList.add(currentUser.getRegion());//第一个参数必须是当前用户所在大区
		String[] execSql= queryInfo.getCustomSql(conditions, orderBy, paramList);
		Query dataQuery = null;
		String execQuerySql = execSql[0];
		// Queries that join linked tables map rows through the QueryInfo's Hibernate result
		// transformer; otherwise rows are mapped straight onto the entity class.
		if(queryInfo.isHaveLink()) {
			dataQuery = this.em.createNativeQuery(execQuerySql);
			dataQuery.unwrap(NativeQueryImpl.class).setResultTransformer(queryInfo.getEntityResultTransformer());
		}else {
			dataQuery = this.em.createNativeQuery(execQuerySql,this.getEntityClass());
		}
		Query countQuery = null;
		// The count SQL is prepared only for the first page, and only if getCustomSql produced
		// one.
		if(pageNum==0) {
			String execCountSql = execSql[1];
			if(!StringUtils.isEmpty(execCountSql)) {
				countQuery = this.em.createNativeQuery(execCountSql);
			}
		}
		for(int i=0;i<paramList.size();i++) {
			Object value = paramList.get(i);
			dataQuery.setParameter("param"+i, value);
			if(countQuery!=null) {
				countQuery.setParameter("param"+i, value);
			}
		}
		// Custom parameters are bound after the param{i} values on both queries, so a subclass
		// must bind every other name its SQL uses.
		this.setCustomQueryParameters(dataQuery, currentUser);
		if(countQuery!=null) {
			this.setCustomQueryParameters(countQuery, currentUser);
		}
		// The offset is pageNum * pageSize; for example, page 2 with a page size of 20 starts at
		// row 40.
		dataQuery.setFirstResult(pageNum * pageSize);
		dataQuery.setMaxResults(pageSize);
		List<Entity> content= dataQuery.getResultList();
		// The total defaults to the number of rows fetched, and the count query runs only when the
		// page came back full. For example, 7 rows on a page of 20 give a total of 7 without
		// counting, and on pages after the first the total is that page's row count.
		Long total=Long.valueOf(content.size());
		if(countQuery!=null && total>=pageSize) {
			BigInteger count=(BigInteger)countQuery.getSingleResult();
			total=count.longValue();
		}
		ret = new PageImpl<Entity>(content,request,total);

		// Clearing the persistence context detaches the loaded results before the post-query hook
		// receives them.
		em.clear();
		this.onGetEntityList(ret, currentUser);
		return ret;
	}

	/**
	 * 查询前处理
	 * @param conditions 查询条件
	 * @param orderBy 查询结果的排序
	 * @param currentUser 当前执行查询的用户
	 */
	protected void onPreGetEntityList(List<Condition> conditions, OrderBy orderBy,UserEntity currentUser) {
	}

	/**
	 * 查询后处理
	 * @param ret 查询结果
	 * @param currentUser 当前执行查询的用户
	 */
	protected void onGetEntityList(Page<Entity> ret,UserEntity currentUser) {
	}

	private Class<Entity> entityClass=null;
	/**
	 * 获取实体的类型
	 *
	 * @return 实体的类型
	 */
	@SuppressWarnings("unchecked")
	protected Class<Entity> getEntityClass(){
		// Taken from the first generic type argument of the direct superclass. A subclass must
		// therefore extend this class directly with a concrete entity type, or the cast to
		// ParameterizedType fails.
		if(entityClass==null) {
			synchronized(this) {
				if(entityClass==null) {
					Type genericType=this.getClass().getGenericSuperclass();
					entityClass = (Class<Entity>)((ParameterizedType) genericType).getActualTypeArguments()[0];
				}
			}
		}
		return entityClass;
	}

	/**
	 * 创建自定义查询信息
	 * @return 查询信息
	 */
	protected QueryInfo createQueryInfo() {
		return new QueryInfo();
	}

	private QueryInfo getQueryInfo() {
		// Cached after the first build, except in debug mode, where it is recreated on each call;
		// the volatile field is published only once fully built.
		QueryInfo info=queryInfo;
		if(info==null || isDebug) {
			synchronized(this) {
				info=queryInfo;
				if(info==null || isDebug) {
					info=this.createQueryInfo();
					// Defaults are filled in only for custom queries. A missing result transformer
					// gets one for the entity class. A missing alias map is derived from the
					// entity's fields, except for linked queries, which must supply their own map.
					if(info!=null && info.isCustomQuery()) {
						if(info.getEntityResultTransformer()==null) {
							info.setEntityResultTransformer(new EntityResultTransformer(this.getEntityClass()));
						}
						if(info.getAliasMap()==null) {
							if(info.isHaveLink()) {
								throw new RestException(StatusCode.INTERNAL_SERVER_ERROR,"实体查询接口【"+this.getClass().getSimpleName()+"】的查询信息未定义别名映射！");
							}else {
								HashMap<String,Object[]> aliasMap=new HashMap<String,Object[]>();
								Class<?> c=this.getEntityClass();
								List<Field> fields=new ArrayList<Field>();
								// Fields are collected from the entity class up through every
								// superclass; static fields and enum constants are skipped.
								while(c!=null) {
									fields.addAll(Arrays.asList(c.getDeclaredFields()));
									c=c.getSuperclass();
								}
								for(Field field : fields){
									if(Modifier.isStatic(field.getModifiers())) {
										continue;
									}
									if(field.isEnumConstant()) {
										continue;
									}
									Column column=field.getAnnotation(Column.class);
									if(column!=null) {
										// Keys are upper-cased column names mapped to the T0 alias
										// plus the field type. For example,
										// @Column(name="user_name") on a String field gives
										// USER_NAME -> {"T0.user_name", String.class}. @LinkColumn
										// keys keep the name as written and use the annotation's
										// table alias.
										aliasMap.put(column.name().toUpperCase(), new Object[] {"T0."+column.name(),field.getType()});
									}else {
										LinkColumn lc=field.getAnnotation(LinkColumn.class);
										if(lc!=null) {
											aliasMap.put(lc.name(), new Object[] {lc.tableAlias()+"."+lc.name(),field.getType()});
										}
									}
								}
								info.setAliasMap(aliasMap);
							}
						}
					}
					queryInfo=info;
				}
			}
		}
		return info;
	}

	/**
	 * 设置自定义Sql中的参数（参数名不要使用param**）
	 * @param query Query数据对象
	 * @param currentUser 当前用户
	 */
	protected void setCustomQueryParameters(Query query,UserEntity currentUser){

	}
}

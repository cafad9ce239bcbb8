/*
 * Provides generic create, read, update and delete logic for one entity type, with every lookup
 * scoped to the current user's region. A concrete subclass names the entity as its type argument
 * and marks its own fields: one holding the repository, and any number holding child entity
 * services. These are found by reflection on first use and cached on the instance. Reads use
 * either the repository or native SQL built by a QueryInfo that subclasses supply through
 * createQueryInfo. Writes and deletes cascade through the child services, which reach their rows
 * via a list field on the parent and a parent-key field on the child. The on* hooks run before and
 * after each operation, and the draft flag and request method are kept per thread.
 */
package com.melmelor.core.generics.service;

import com.melmelor.core.api.config.ApiConfigService;
import com.melmelor.core.api.enums.StatusCode;
import com.melmelor.core.dao.Condition;
import com.melmelor.core.dao.EntityRepository;
import com.melmelor.core.dao.EntityResultTransformer;
import com.melmelor.core.dao.IBaseDetailRepository;
import com.melmelor.core.dao.IBaseRepository;
import com.melmelor.core.dao.LinkColumn;
import com.melmelor.core.dao.OrderBy;
import com.melmelor.core.dao.ParentKeyColumn;
import com.melmelor.core.dao.QueryInfo;
import com.melmelor.core.dao.WhereSpecification;
import com.melmelor.core.entity.BaseEntity;
import com.melmelor.core.exception.RestException;
import com.melmelor.core.user.entity.UserEntity;
import com.melmelor.core.util.JsonParser;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.hibernate.query.internal.NativeQueryImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 泛型服务类
 */
public abstract class GenericsEntityService<Entity extends BaseEntity>
{

    /**
     * 是否开启Debug模式（开启时每次都重新生成QueryInfo）
     */
    private static boolean isDebug;
    /**
     * Runs once when the class loads and scans the JVM start-up arguments for a JDWP debugger
     * agent. For example, an argument such as -agentlib:jdwp=transport=dt_socket,... matches the
     * second prefix and sets isDebug.
     */
    static
    {
        isDebug = false;
        // The loop stops at the first match, so isDebug stays false unless some argument starts
        // with one of the two JDWP prefixes.
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
        {
            if (arg.startsWith("-Xrunjdwp") || arg.startsWith("-agentlib:jdwp"))
            {
                isDebug = true;// 是否开启Debug调试
                break;
            }
        }
    }

    /**
     * Labels the kind of REST call being served; setRestMethod stores the value per thread in the
     * restMethod field.
     */
    public enum RestMethodEnum
    {
        None,
        Query,
        Get,
        Create,
        CreateBatch,
        Modify,
        ModifyBatch,
        Delete,
        DeleteBatch
    }

    // 当前请求方法
    protected ThreadLocal<RestMethodEnum> restMethod = new ThreadLocal<>();

    // 是否保存草稿
    protected ThreadLocal<Boolean> draft = new ThreadLocal<>();

    // @EntityManager，持久化上下文（查询）
    @PersistenceContext
    protected EntityManager em;

    /**
     * Provides the maximum page size that getEntityList uses to clamp the requested page size.
     */
    @Autowired
    protected ApiConfigService apiConfigService;

    // 自定义查询时采用
    protected volatile QueryInfo queryInfo = null;

    // 子实例Service类Map
    protected volatile Map<String, GenericsEntityService<?>> subEntityServiceMap = null;

    /**
     * 初始数据
     * 
     * @param currentUser 当前用户
     * @return 初始实体
     */
    @Transactional(rollbackFor = Exception.class)
    public Entity getInitialData(UserEntity currentUser)
    {
        // 子类可重写此函数，返回实体的默认值
        return null;
    }

    /**
     * 按ID查找实体
     * 
     * @param id 实体ID
     * @param currentUser 当前用户
     * @return 查找到的实体
     * @throws RestException
     */
    @Transactional(rollbackFor = Exception.class)
    public Entity getEntity(String id, UserEntity currentUser)
    {
        // 登录检查
        if (currentUser == null)
        {
            throw new RestException(StatusCode.UNAUTHORIZED, "当前操作人无效！");
        }

        // 参数检查
        if (StringUtils.isEmpty(id))
        {
            throw new RestException(StatusCode.NOT_ACCEPTABLE, "实体id无效！");
        }

        // 返回实体
        Entity queryEntity;

        // 单实例查询
        // Kept in a local variable, so this call uses one fully built QueryInfo throughout.
        QueryInfo queryInfo = getQueryInfo();
        // With a custom query, the row is read by native SQL from the QueryInfo instead of by the
        // repository.
        if (queryInfo.isCustomQuery())// 需要使用自定义查询
        {
            String execQuerySql = queryInfo.getCustomSqlById();
            Query dataQuery = null;
            // When the query joins link columns, each raw row is turned into an entity by the
            // QueryInfo's EntityResultTransformer. Otherwise JPA maps the row straight onto the
            // entity class.
            if (queryInfo.isHaveLink())// 是否有关联字段
            {
                dataQuery = em.createNativeQuery(execQuerySql);// 原生SQL语句
                // 查询字段与实体属性字段，对应内容匹配，因此需要设置结果转换器
                dataQuery.unwrap(NativeQueryImpl.class).setResultTransformer(queryInfo.getEntityResultTransformer());
            }
            else
            {
                dataQuery = em.createNativeQuery(execQuerySql, getEntityClass());
            }

            // 设置Region和id参数
            dataQuery.setParameter("param0", currentUser.getRegion());
            // The by-id SQL must use the named parameters param0 for the region and param1 for the
            // id.
            dataQuery.setParameter("param1", id);

            // 自定义SQL查询
            try
            {
                // getSingleResult throws when no row matches or when several rows match. Both
                // cases are reported to the caller as NOT_FOUND with the id in the message.
                queryEntity = (Entity)dataQuery.getSingleResult();
            }
            catch (NoResultException e)
            {
                throw new RestException(StatusCode.NOT_FOUND, "数据不存在【" + id + "】！");
            }
            catch (NonUniqueResultException e)
            {
                throw new RestException(StatusCode.NOT_FOUND, "id不唯一【" + id + "】！");
            }
        }
        else
        {
            // 单例查询
            queryEntity = getRepository().findByRegionAndId(currentUser.getRegion(), id);
        }
        // Covers the repository path, where findByRegionAndId gives null for a missing or
        // out-of-region id.
        if (queryEntity == null)
        {
            throw new RestException(StatusCode.NOT_FOUND, "数据不存在【" + id + "】！");
        }

        // 查找子实体列表
        if (getSubEntityServiceMap().size() > 0)
        {
            // For each child service, the children are loaded by parent id and written into the
            // parent's list field. Each child service does the same for its own children through
            // its own getEntity-free path, since getEntityListByParentEntity goes through
            // getEntityList.
            Iterator<Map.Entry<String, GenericsEntityService<?>>> itr = getSubEntityServiceMap().entrySet().iterator();
            while (itr.hasNext())
            {
                Map.Entry<String, GenericsEntityService<?>> entry = itr.next();
                GenericsEntityService<?> subEntityService = entry.getValue();

                // List<?>类型可以避免类型转换报错
                List<?> subEntities = subEntityService.getEntityListByParentEntity(queryEntity, currentUser);

                // Stores the list in the parent field named after the child class. For example, a
                // child class OrderItem is stored in orderItemList.
                subEntityService.setSubEntityListValue(queryEntity, subEntities);
            }
        }

        // 实体查找之后事件
        onGetEntity(queryEntity, currentUser);

        return queryEntity;
    }

    /**
     * 按条件分页查找实体
     * 
     * @param conditions 查询条件
     * @param order 排序顺序
     * @param pageNum 页码
     * @param pageSize 页面大小
     * @param currentUser 当前用户
     * @return 查找到的分页实体
     * @throws RestException
     */
    @Transactional(rollbackFor = Exception.class)
    public Page<Entity> getEntityList(List<Condition> conditions, String order, int pageNum, int pageSize,
        UserEntity currentUser)
    {
        // 登录检查
        if (currentUser == null)
        {
            throw new RestException(StatusCode.UNAUTHORIZED, "当前操作人无效！");
        }

        // 排序设置
        OrderBy orderBy = new OrderBy(order);

        // 每页最大条数设置
        if (pageSize <= 0 || pageSize > apiConfigService.getMaxPageSize())
        {
            // Clamps the page size to the configured maximum. With a maximum of 100, a request for
            // 0 or 500 becomes 100, while 20 stays 20.
            pageSize = apiConfigService.getMaxPageSize();
        }

        // 分页请求
        Pageable pageable = null;
        // toSort gives null when the order string yields no sort, and the page request is then
        // built unsorted.
        Sort sort = orderBy.toSort();
        if (sort != null)
        {
            pageable = PageRequest.of(pageNum, pageSize, sort);
        }
        else
        {
            pageable = PageRequest.of(pageNum, pageSize);
        }

        // 实体分页查找之前事件
        onPreGetEntityList(conditions, orderBy, pageable, currentUser);

        // SELECT
        Page<Entity> ret = null;
        // The QueryInfo is kept in a local variable so that the whole call uses one instance, even
        // when debug mode rebuilds it on each call.
        QueryInfo queryInfo = getQueryInfo();
        if (queryInfo.isCustomQuery())// 需要使用自定义查询
        {
            // 查询sql
            ArrayList<Object> paramList = new ArrayList<>();

            // 添加Region
            paramList.add(currentUser.getRegion());

            // 原始的SQL语句
            String[] execSql = queryInfo.getCustomSql(conditions, orderBy, paramList);

            // 查询Query对象（原生SQL语句）
            Query dataQuery = null;

            // getCustomSql returns the data SQL at index 0 and the count SQL at index 1. It also
            // appends each condition value to paramList after the region, which sits at index 0.
            String execQuerySql = execSql[0];
            if (queryInfo.isHaveLink())
            {
                dataQuery = em.createNativeQuery(execQuerySql);// 原生SQL语句
                // 查询字段与实体属性字段，对应内容匹配，因此需要设置结果转换器
                dataQuery.unwrap(NativeQueryImpl.class).setResultTransformer(queryInfo.getEntityResultTransformer());
            }
            else
            {
                dataQuery = em.createNativeQuery(execQuerySql, getEntityClass());
            }

            // 只在查询第一页时创建count查询
            Query countQuery = null;
            // A count query is built only for the first page. On later pages the total passed on
            // is the row count of the page, and Spring's PageImpl raises it to offset plus content
            // size. For example, page 2 with 20 rows out of 20 yields a total of 60.
            if (pageNum == 0)
            {
                String execCountSql = execSql[1];
                if (!StringUtils.isEmpty(execCountSql))
                {
                    countQuery = em.createNativeQuery(execCountSql);
                }
            }

            // 设置原生SQL的参数（dataQuery对象与countQuery对象共用的参数）
            for (int i = 0; i < paramList.size(); i++)
            {
                // Both queries get the same values under the same names. For example, a paramList
                // of [region, 'A'] binds param0 to the region and param1 to 'A'.
                Object value = paramList.get(i);
                dataQuery.setParameter("param" + i, value);
                if (countQuery != null)
                {
                    countQuery.setParameter("param" + i, value);
                }
            }

            // 设置自定义查询参数
            this.setCustomQueryParameters(dataQuery, currentUser);
            // Subclasses bind any extra named parameters of their SQL here. This runs on the count
            // query too, so both queries must declare the same extra parameters.
            if (countQuery != null)
            {
                this.setCustomQueryParameters(countQuery, currentUser);
            }

            // 设置分页参数
            dataQuery.setFirstResult(pageNum * pageSize);
            // The offset is pageNum times pageSize. For example, page 2 with a size of 20 reads
            // rows 40 to 59.
            dataQuery.setMaxResults(pageSize);

            // 数据查询
            List<Entity> content = dataQuery.getResultList();

            // 返回List中实体个数
            Long total = (long)content.size();

            // 当前页已取满时，才执行count查询获得总记录数
            if (countQuery != null && total >= pageSize)
            {
                // Runs only when the first page came back full, because a shorter first page
                // already holds every row. The code expects the count to come back as a
                // BigInteger.
                BigInteger count = (BigInteger)countQuery.getSingleResult();
                total = count.longValue();
            }

            // 结果集
            ret = new PageImpl<>(content, pageable, total);

            // 清空持久化上下文
            em.clear();
        }
        else
        {
            // 根据条件和排序对单表进行分页查询
            WhereSpecification<Entity> spec = new WhereSpecification<Entity>(conditions, currentUser);

            // Single-table path: WhereSpecification turns the conditions and user into a JPA
            // specification, and the repository pages and sorts through the Pageable.
            ret = getRepository().findAll(spec, pageable);
        }

        // 实体分页查找之后事件
        onGetEntityList(ret, currentUser);

        // In the custom path the persistence context was cleared just before this, which detaches
        // every entity it was managing in the current transaction, not only the ones on this page.
        return ret;
    }

    /**
     * 根据父实例查找实体
     * 
     * @param parentEntity 父实例
     * @param currentUser 当前用户
     * @return 查找到的实体列表
     * @throws RestException
     */
    protected List<Entity> getEntityListByParentEntity(BaseEntity parentEntity, UserEntity currentUser)
    {
        // 登录检查
        if (currentUser == null)
        {
            // The same login check used by the public methods. Here it guards calls made from a
            // parent service.
            throw new RestException(StatusCode.UNAUTHORIZED, "当前操作人无效！");
        }

        // 参数检查
        if (parentEntity == null)
        {
            throw new RestException(StatusCode.NOT_ACCEPTABLE, "父实例无效！");
        }
        if (StringUtils.isEmpty(parentEntity.getId()))
        {
            throw new RestException(StatusCode.NOT_ACCEPTABLE, "父实例ID无效！");
        }

        // 查询pid等于parentEntity.getId()
        Field pidField = getPidField();
        // Builds a single condition, pid field equals the parent id, using the name of the child's
        // @ParentKeyColumn field.
        List<Condition> conditions = Condition.createSingleConditionArray(pidField.getName(), //
            "=", parentEntity.getId(), null);

        // 逐页查询全部子实体（按顺序与ID排序，使分页稳定），直到某页未取满
        List<Entity> entities = new ArrayList<Entity>();
        Page<Entity> page = null;
        int pageNum = 0;
        do
        {
            // A page size of 0 is clamped to the configured maximum, and sorting by sort then id
            // keeps the paging stable. With a maximum of 100 and 250 children, the pages hold 100,
            // 100 and 50 rows, and the short last page ends the loop. With exactly 200 children, a
            // third, empty page ends it.
            page = getEntityList(conditions, "sort,id", pageNum++, 0, currentUser);
            entities.addAll(page.getContent());
        }
        while (page.getNumberOfElements() == page.getSize());

        return entities;
    }

    /**
     * 创建实体
     * 
     * @param entity 要创建的实体
     * @param draft 是否保存草稿
     * @param currentUser 当前用户
     * @return 创建完成的实体
     * @throws RestException
     */
    @Transactional(rollbackFor = Exception.class)
    public Entity createEntity(Entity entity, boolean draft, UserEntity currentUser)
    {
        // 是否保存草稿
        this.setDraft(draft);

        // 登录检查
        if (currentUser == null)
        {
            // The draft flag has already been stored for this thread before the login and argument
            // checks run.
            throw new RestException(StatusCode.UNAUTHORIZED, "当前操作人无效！");
        }

        // 参数检查
        if (entity == null)
        {
            throw new RestException(StatusCode.NOT_ACCEPTABLE, "实体无效！");
        }

        // 实体创建之前事件
        onPreCreateEntity(entity, currentUser);

        // 设置创建信息
        entity.baseCreate(currentUser);

        // 主实体保存到数据库
        getRepository().save(entity);

        // 保存子实体表
        if (getSubEntityServiceMap().size() > 0)
        {
            // Reads each child service's list from the parent object as submitted. Children are
            // created after the parent is saved, so the parent's id is available for their pid.
            Iterator<Map.Entry<String, GenericsEntityService<?>>> itr = getSubEntityServiceMap().entrySet().iterator();
            while (itr.hasNext())
            {
                Map.Entry<String, GenericsEntityService<?>> entry = itr.next();
                GenericsEntityService<?> subEntityService = entry.getValue();

                // List<?>类型可以避免类型转换报错
                List<?> subEntityList = subEntityService.getSubEntityListValue(entity);

                // A null or empty child list creates nothing for that child service.
                if (subEntityList != null && subEntityList.size() > 0)
                {
                    // 重新设置顺序
                    int i = 0;
                    @SuppressWarnings("unchecked")
                    List<BaseEntity> entities = (List<BaseEntity>)subEntityList;
                    for (BaseEntity subEntity : entities)
                    {
                        // Renumbers sort to 0..n-1 in list order, so any sort values supplied by
                        // the client are overwritten.
                        subEntity.setSort(i++);
                    }

                    // 子实体设置父主键并创建
                    subEntityService.createEntitiesWithParentEntity(subEntityList, entity, draft, currentUser);
                }
            }
        }

        // 实体创建之后事件
        onCreateEntity(entity, currentUser);

        // Returns the same object that was passed in. The value returned by save is not used.
        return entity;
    }

    /**
     * 创建多个旗下子实体
     * 
     * @param entities 要创建的实体
     * @param parentEntity 父实例
     * @param draft 是否保存草稿
     * @param currentUser 当前用户
     * @return 创建完成的实体
     * @throws RestException 抛出业务异常信息
     */
    @SuppressWarnings("unchecked")
    protected List<Entity> createEntitiesWithParentEntity(List<?> entities, BaseEntity parentEntity, boolean draft,
        UserEntity currentUser)
    {
        // Unchecked cast: the list must hold this service's entity type, which it does when it
        // comes from this service's own list field on the parent.
        List<Entity> typedEntities = (List<Entity>)entities;

        // 设置父ID主键
        Entity entity = null;
        for (int i = 0; i < typedEntities.size(); i++)
        {
            entity = typedEntities.get(i);
            // Writes the parent's id into each child's @ParentKeyColumn field before creation.
            // createEntityBatch then calls createEntity on each child, which cascades further to
            // grandchildren.
            setPidValue(entity, parentEntity.getId());
        }

        // 批量创建
        return createEntityBatch(typedEntities, draft, currentUser);
    }

    /**
     * 创建多个实体
     * 
     * @param entities 要创建的实体
     * @param draft 是否保存草稿
     * @param currentUser 当前用户
     * @return 创建完成的实体
     * @throws RestException 抛出业务异常信息
     */
    @Transactional(rollbackFor = Exception.class)
    public List<Entity> createEntityBatch(List<Entity> entities, boolean draft, UserEntity currentUser)
    {
        // 登录检查
        if (currentUser == null)
        {
            throw new RestException(StatusCode.UNAUTHORIZED, "当前操作人无效！");
        }

        // 参数检查
        if (entities == null)
        {
            throw new RestException(StatusCode.NOT_ACCEPTABLE, "实体数组无效！");
        }

        // 批量创建
        int i = 1;
        try
        {
            // i holds the 1-based position of the entity being created. If the third entity fails
            // with NOT_ACCEPTABLE, the message is prefixed with 第3行.
            for (Entity entity : entities)
            {
                createEntity(entity, draft, currentUser);
                i++;
            }
            return entities;
        }
        catch (RestException e)
        {
            if (e.getCode() == StatusCode.NOT_ACCEPTABLE)
            {
                // Only NOT_ACCEPTABLE errors get the row prefix. Every other RestException is
                // rethrown unchanged.
                throw new RestException(StatusCode.NOT_ACCEPTABLE, "第" + i + "行" + e.getLocalizedMessage());
            }
            throw e;
        }
    }

    /**
     * 修改实体
     * 
     * @param modifyEntity 要修改的信息
     * @param draft 是否保存草稿
     * @param currentUser 当前用户
     * @return 修改完成的实体
     * @throws RestException 抛出业务异常信息
     */
    @Transactional(rollbackFor = Exception.class)
    public Entity modifyEntity(Entity modifyEntity, boolean draft, UserEntity currentUser)
    {
        // 是否保存草稿
        this.setDraft(draft);

        // 登录检查
        if (currentUser == null)
        {
            throw new RestException(StatusCode.UNAUTHORIZED, "当前操作人无效！");
        }

        // 参数检查
        if (modifyEntity == null)
        {
            throw new RestException(StatusCode.NOT_ACCEPTABLE, "实体无效！");
        }
        // An id is required because the stored copy is looked up by region and id.
        if (StringUtils.isEmpty(modifyEntity.getId()))
        {
            throw new RestException(StatusCode.NOT_ACCEPTABLE, "实体id无效！");
        }

        // 实体查找
        Entity oldEntity = getRepository().findByRegionAndId(currentUser.getRegion(), modifyEntity.getId());
        // A record in another region is treated the same as a missing one.
        if (oldEntity == null)
        {
            throw new RestException(StatusCode.NOT_FOUND, "需要修改的实体不存在！");
        }

        // 实体修改之前事件
        onPreModifyEntity(oldEntity, modifyEntity, currentUser);

        // 设置更新信息
        modifyEntity.baseUpdate(oldEntity, currentUser);

        // 主实体保存到数据库
        getRepository().save(modifyEntity);

        // 更新子实体表
        if (getSubEntityServiceMap().size() > 0)
        {
            // Each child service reconciles the submitted list against the rows stored under this
            // parent: it updates matching ids, creates new ones and deletes the rest.
            Iterator<Map.Entry<String, GenericsEntityService<?>>> itr = getSubEntityServiceMap().entrySet().iterator();
            while (itr.hasNext())
            {
                Map.Entry<String, GenericsEntityService<?>> entry = itr.next();
                GenericsEntityService<?> subEntityService = entry.getValue();

                // 提交的子实体列表
                List<BaseEntity> subEntityList = (List<BaseEntity>)subEntityService.getSubEntityListValue(modifyEntity);

                // 未提交子实体列表时，保留原有子实体
                if (subEntityList == null)
                {
                    // A null list leaves the stored children untouched. An empty list is
                    // different: it matches nothing, so every stored child gets deleted.
                    continue;
                }

                // 数据库中存在的子实体列表
                List<BaseEntity> oldSubEntityList = (List<BaseEntity>)subEntityService
                    .getEntityListByParentEntity(modifyEntity, currentUser);

                // 实体列表处理
                Map<String, BaseEntity> map = new HashMap<String, BaseEntity>();
                // Indexes the stored children by id. Every entry still in the map after the split
                // below is deleted.
                if (oldSubEntityList != null && oldSubEntityList.size() > 0)
                {
                    oldSubEntityList.forEach(subEntityItem -> {
                        map.put(subEntityItem.getId(), subEntityItem);
                    });
                }

                // 新生成实体列表
                List<Object> addList = new ArrayList<Object>();

                // 待修改实体列表
                List<Object> modifyList = new ArrayList<Object>();

                // For example, with stored ids {a, b, c} and submitted [b, x], b is modified, x is
                // added, and a and c remain in the map. A submitted child with no id is never
                // found in the map, so it is added.
                subEntityList.forEach(subEntityItem -> {
                    if (map.containsKey(subEntityItem.getId()))
                    {
                        modifyList.add(subEntityItem);
                        map.remove(subEntityItem.getId());
                    }
                    else
                    {
                        addList.add(subEntityItem);
                    }
                });

                // 重新设置顺序
                int i = 0;
                // Renumbers after the split. The objects are shared with addList and modifyList,
                // so both lists carry the new sort values.
                for (BaseEntity subEntity : subEntityList)
                {
                    subEntity.setSort(i++);
                }

                // 子实体设置父主键
                if (modifyList.size() > 0)
                {
                    // Guarded because modifyEntitiesWithParentEntity rejects an empty list as
                    // NOT_ACCEPTABLE.
                    subEntityService.modifyEntitiesWithParentEntity(modifyList, modifyEntity, draft, currentUser);
                }
                // Left unguarded: with an empty addList, createEntityBatch loops over nothing and
                // returns the empty list.
                subEntityService.createEntitiesWithParentEntity(addList, modifyEntity, draft, currentUser);

                // 删除剩余实体列表
                map.values().forEach(subEntityItem -> {
                    // Each leftover child is deleted through the child service's deleteEntity,
                    // which also removes that child's own children first.
                    subEntityService.deleteEntity(subEntityItem.getId(), currentUser);
                });
            }
        }

        // 实体修改之后事件
        onModifyEntity(oldEntity, modifyEntity, currentUser);

        return modifyEntity;
    }

    /**
     * 修改多个旗下子实体
     * 
     * @param entities 要修改的实体列表
     * @param parentEntity 父实体
     * @param draft 是否保存草稿
     * @param currentUser 当前用户
     * @return 修改完成的实体列表
     * @throws RestException 抛出业务异常信息
     */
    @SuppressWarnings("unchecked")
    protected List<Entity> modifyEntitiesWithParentEntity(List<?> entities, BaseEntity parentEntity, boolean draft,
        UserEntity currentUser)
    {
        // 登录检查
        if (currentUser == null)
        {
            // Called from modifyEntity for the children that matched stored ids.
            throw new RestException(StatusCode.UNAUTHORIZED, "当前操作人无效！");
        }

        // 参数检查
        if (entities == null || entities.size() == 0)
        {
            // An empty list is rejected, so callers check for one first.
            throw new RestException(StatusCode.NOT_ACCEPTABLE, "实体列表无效！");
        }

        // Unchecked cast, relying on the list coming from this service's list field on the parent.
        List<Entity> typedEntities = (List<Entity>)entities;

        // 批量修改
        int i = 0;
        try
        {
            // Each child gets the parent id and then runs through the full modifyEntity, including
            // its own child reconciliation and hooks. i counts the children finished before the
            // failing one, so the row number in the message is that child's zero-based index.
            for (Entity modifyEntity : typedEntities)
            {
                // 设置父主键
                setPidValue(modifyEntity, parentEntity.getId());

                // 修改实体
                modifyEntity(modifyEntity, draft, currentUser);
                i++;
            }
            return typedEntities;
        }
        catch (RestException e)
        {
            if (e.getCode() == StatusCode.NOT_ACCEPTABLE)
            {
                // Only NOT_ACCEPTABLE errors gain the row prefix, as in createEntityBatch.
                throw new RestException(StatusCode.NOT_ACCEPTABLE, "第" + i + "行" + e.getLocalizedMessage());
            }
            throw e;
        }
    }

    /**
     * 修改多个实体
     * 
     * @param entities 要修改的实体列表
     * @param currentUser 当前用户
     * @return 修改完成的实体列表
     * @throws RestException 抛出业务异常信息
     */
    @Transactional(rollbackFor = Exception.class)
    public List<Entity> modifyEntityBatch(List<Entity> entities, UserEntity currentUser)
    {
        // 登录检查
        if (currentUser == null)
        {
            // Unlike modifyEntity, this batch updates only the given entities and never touches
            // children or the draft flag.
            throw new RestException(StatusCode.UNAUTHORIZED, "当前操作人无效！");
        }

        // 参数检查
        if (entities == null || entities.size() == 0)
        {
            throw new RestException(StatusCode.NOT_ACCEPTABLE, "实体列表无效！");
        }

        // 当前修改的实体
        Entity modifyEntity = null;

        // 批量修改
        int i = 0;
        // Row numbers in the messages here are zero-based, so a bad first entity reports 第0行.
        for (; i < entities.size(); i++)
        {
            modifyEntity = entities.get(i);

            // 实体id检查
            if (StringUtils.isEmpty(modifyEntity.getId()))
            {
                // Checked inside the loop, so the entities before this one have already been
                // saved. With rollbackFor = Exception, a call through the transactional proxy
                // rolls those saves back.
                throw new RestException(StatusCode.NOT_ACCEPTABLE, "第" + i + "行实体id无效！");
            }

            // 实体查找
            Entity oldEntity = getRepository().findByRegionAndId(currentUser.getRegion(), modifyEntity.getId());
            if (oldEntity == null)
            {
                // A record in another region counts as missing, the same as in modifyEntity.
                throw new RestException(StatusCode.NOT_FOUND, "第" + i + "行需要修改的实体【" + modifyEntity.getId() + "】不存在！");
            }

            // 实体修改之前事件
            onPreModifyEntity(oldEntity, modifyEntity, currentUser);

            // 设置更新信息
            modifyEntity.baseUpdate(oldEntity, currentUser);

            // 主实体保存到数据库
            getRepository().save(modifyEntity);

            // 实体修改之后事件
            onModifyEntity(oldEntity, modifyEntity, currentUser);
        }

        return entities;
    }

    /**
     * 按ID删除实体
     * 
     * @param id 实体ID
     * @param currentUser 当前用户
     * @throws RestException
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteEntity(String id, UserEntity currentUser)
    {
        // 登录检查
        if (currentUser == null)
        {
            // The deletion goes parent hooks first, then children, then the parent row, then the
            // after-hook.
            throw new RestException(StatusCode.UNAUTHORIZED, "当前操作人无效！");
        }

        // 参数检查
        if (StringUtils.isEmpty(id))
        {
            throw new RestException(StatusCode.NOT_ACCEPTABLE, "实体id无效！");
        }

        // 实体查找
        Entity deleteEntity = getRepository().findByRegionAndId(currentUser.getRegion(), id);
        // A missing id here is reported as NOT_ACCEPTABLE, not NOT_FOUND.
        if (deleteEntity == null)
        {
            throw new RestException(StatusCode.NOT_ACCEPTABLE, "实体【" + id + "】无效！");
        }

        // 实体删除之前事件
        onPreDeleteEntity(deleteEntity, currentUser);

        // 删除子实体表
        if (getSubEntityServiceMap().size() > 0)
        {
            // Children are deleted before the parent row. Each child service recurses into its own
            // children first, so the deepest rows go first.
            Iterator<Map.Entry<String, GenericsEntityService<?>>> itr = getSubEntityServiceMap().entrySet().iterator();
            while (itr.hasNext())
            {
                Map.Entry<String, GenericsEntityService<?>> entry = itr.next();
                GenericsEntityService<?> subEntityService = entry.getValue();

                // 删除子实体表
                subEntityService.deleteEntitiesWithParentEntity(deleteEntity, currentUser);
            }
        }

        // 根据Region与ID删除主实体
        getRepository().deleteByRegionAndId(currentUser.getRegion(), deleteEntity.getId());

        // 实体删除之后事件
        onDeleteEntity(deleteEntity, currentUser);
    }

    /**
     * 删除旗下全部子实体
     * 
     * @param parentEntity 父实体
     * @param currentUser 当前用户
     * @throws RestException
     */
    @SuppressWarnings("unchecked")
    protected void deleteEntitiesWithParentEntity(BaseEntity parentEntity, UserEntity currentUser)
    {
        // 删除子实体表
        if (getSubEntityServiceMap().size() > 0)
        {
            // The repository must implement IBaseDetailRepository. Child rows are loaded only when
            // this service has children of its own, so that each one can recurse before the bulk
            // delete. No on* hooks run for rows deleted this way.
            List<Entity> entities = ((IBaseDetailRepository<Entity>)getRepository())
                .findAllByPidAndRegion(parentEntity.getId(), currentUser.getRegion());
            for (Entity entity : entities)
            {
                // For every loaded row, each grandchild service deletes the rows that point at
                // that row.
                Iterator<Map.Entry<String, GenericsEntityService<?>>> itr = getSubEntityServiceMap().entrySet()
                    .iterator();
                while (itr.hasNext())
                {
                    Map.Entry<String, GenericsEntityService<?>> entry = itr.next();
                    GenericsEntityService<?> subEntityService = entry.getValue();

                    // 删除子实体表
                    subEntityService.deleteEntitiesWithParentEntity(entity, currentUser);
                }
            }
        }

        // 根据Region与Pid删除记录
        ((IBaseDetailRepository<Entity>)getRepository()).deleteByPidAndRegion(parentEntity.getId(),
            currentUser.getRegion());
    }

    /**
     * 设置当前请求方法
     * 
     * @param restMethod
     */
    public void setRestMethod(RestMethodEnum restMethod)
    {
        // The value is per thread. Because a service instance is shared across requests, each
        // request thread sees only what it set, and a pooled thread keeps its last value until it
        // is set again.
        this.restMethod.set(restMethod);
    }

    /**
     * 获取草稿
     * 
     * @return
     */
    public Boolean getDraft()
    {
        // Gives null on a thread that has never called setDraft.
        return draft.get();
    }

    /**
     * 实例化json对象
     * 
     * @return
     */
    public Entity parseJsonObject(String jsonString)
    {
        // Deserializes into the entity class resolved from the subclass's type argument.
        return JsonParser.parseJsonObject(jsonString, getEntityClass());
    }

    /**
     * 实例化json对象集合
     * 
     * @return
     */
    public List<Entity> parseJsonArray(String jsonString)
    {
        // Same as parseJsonObject, but for a JSON array.
        return JsonParser.parseJsonArray(jsonString, getEntityClass());
    }

    /**
     * Filled lazily by getRepository and then reused for the life of the instance.
     */
    private IBaseRepository<Entity> repository = null;

    /**
     * 获得实体表仓库接口实例
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    public IBaseRepository<Entity> getRepository()
    {
        // Scans only the fields declared on the concrete class, not its superclasses, and takes
        // the first one marked @EntityRepository. If there is none, the field stays null and the
        // scan repeats on the next call.
        if (repository == null)
        {
            // 双重锁定机制
            synchronized (GenericsEntityService.this)
            {
                if (repository == null)
                {
                    Class<?> c = this.getClass();

                    Field[] fields = c.getDeclaredFields();
                    for (Field field : fields)
                    {
                        // 寻找@EntityRepository注解
                        if (field.isAnnotationPresent(EntityRepository.class))
                        {
                            // 获得字段属性值
                            try
                            {
                                // The field value is read through GenericsServiceUtil. Any failure
                                // is reported as an INTERNAL_SERVER_ERROR naming the service
                                // class.
                                repository = (IBaseRepository<Entity>)GenericsServiceUtil.getInstanceProperty(field, this);
                                break;
                            }
                            catch (Exception e)
                            {
                                throw new RestException(StatusCode.INTERNAL_SERVER_ERROR, "扫描实体服务【" + c.getName() + "】的实体表仓库接口实例时出错："
                                    + e.getLocalizedMessage(), e);
                            }
                        }
                    }
                }
            }
        }

        return repository;
    }

    /**
     * 获得子实体Map Getter
     * 
     * @return
     */
    public Map<String, GenericsEntityService<?>> getSubEntityServiceMap()
    {
        // Maps the name in each @SubEntityService annotation to the service in that field, using
        // fields declared on the concrete class only. If two fields share a name, the later one
        // overwrites the earlier. With no such fields the map is empty but still cached, so the
        // scan runs once.
        if (subEntityServiceMap == null)
        {
            // 双重锁定机制
            synchronized (GenericsEntityService.this)
            {
                if (subEntityServiceMap == null)
                {
                    // The map is filled first and published only when complete, so a thread
                    // skipping the lock never sees it partly filled.
                    Map<String, GenericsEntityService<?>> map = new HashMap<String, GenericsEntityService<?>>();

                    Class<?> c = this.getClass();
                    Field[] fields = c.getDeclaredFields();
                    for (Field field : fields)
                    {
                        // 寻找@SubEntityService注解
                        if (field.isAnnotationPresent(SubEntityService.class))
                        {
                            // 获得字段属性值
                            try
                            {
                                GenericsEntityService<?> subEntityService = //
                                    (GenericsEntityService<?>)GenericsServiceUtil.getInstanceProperty(field, this);

                                // 将此子实体的Service与其名称存入映射
                                SubEntityService ses = field.getAnnotation(SubEntityService.class);
                                // isAnnotationPresent has already confirmed the annotation, so
                                // this check holds for every field that gets here.
                                if (ses != null)
                                {
                                    map.put(ses.name(), subEntityService);// 使用注解中的名称作为Key
                                }
                            }
                            catch (Exception e)
                            {
                                throw new RestException(StatusCode.INTERNAL_SERVER_ERROR, "扫描实体服务【" + c.getName() + "】的子实体服务实例时出错："
                                    + e.getLocalizedMessage(), e);
                            }
                        }
                    }
                    // The map is published to the volatile field only after it is complete.
                    subEntityServiceMap = map;
                }
            }
        }
        return subEntityServiceMap;
    }

    private Class<Entity> entityClass = null;

    /**
     * 获得实体类
     * 
     * @return
     */
    @SuppressWarnings("unchecked")
    protected Class<Entity> getEntityClass()
    {
        // Resolves the entity type from the direct generic superclass. For example, class
        // OrderService extends GenericsEntityService<OrderEntity> gives OrderEntity.
        if (entityClass == null)
        {
            // 双重锁定机制
            synchronized (GenericsEntityService.this)
            {
                if (entityClass == null)
                {
                    Type genericType = getClass().getGenericSuperclass();// 获取当前类的泛型父类
                    // The cast to ParameterizedType requires the concrete class to extend this
                    // class directly, with a concrete type argument.
                    entityClass = (Class<Entity>)((ParameterizedType)genericType).getActualTypeArguments()[0];// 取第一个实际类型参数
                }
            }
        }
        return entityClass;
    }

    /**
     * 实体查找之后事件
     * 
     * @param entity 查找到的实体
     * @param currentUser 当前用户
     */
    protected void onGetEntity(Entity entity, UserEntity currentUser)
    {
    }

    /**
     * 实体分页查找之前事件
     * 
     * @param conditions 查询条件
     * @param orderBy 排序条件
     * @param pageable 页面条件
     * @param currentUser 当前用户
     */
    protected void onPreGetEntityList(List<Condition> conditions, OrderBy orderBy, Pageable pageable,
        UserEntity currentUser)
    {
    }

    /**
     * 实体分页查找之后事件
     * 
     * @param ret 查找到的分页实体
     * @param currentUser 当前用户
     */
    protected void onGetEntityList(Page<Entity> ret, UserEntity currentUser)
    {
    }

    /**
     * 实体创建之前事件
     * 
     * @param entity 要创建的实体
     * @param currentUser 当前用户
     */
    protected void onPreCreateEntity(Entity entity, UserEntity currentUser)
    {
    }

    /**
     * 实体创建之后事件
     * 
     * @param entity 创建完成的实体
     * @param currentUser 当前用户
     */
    protected void onCreateEntity(Entity entity, UserEntity currentUser)
    {
    }

    /**
     * 实体修改之前事件
     * 
     * @param oldEntity 原始的实体
     * @param modifyEntity 要修改的实体
     * @param currentUser 当前用户
     */
    protected void onPreModifyEntity(Entity oldEntity, Entity modifyEntity, UserEntity currentUser)
    {
    }

    /**
     * 实体修改之后事件
     * 
     * @param oldEntity 原始的实体
     * @param modifyEntity 修改完成的实体
     * @param currentUser 当前用户
     */
    protected void onModifyEntity(Entity oldEntity, Entity modifyEntity, UserEntity currentUser)
    {
    }

    /**
     * 实体删除之前事件
     * 
     * @param deleteEntity 要删除的实体
     * @param currentUser 当前用户
     */
    protected void onPreDeleteEntity(Entity deleteEntity, UserEntity currentUser)
    {
    }

    /**
     * 实体删除之后事件
     * 
     * @param deleteEntity 删除完成的实体
     * @param currentUser 当前用户
     */
    protected void onDeleteEntity(Entity deleteEntity, UserEntity currentUser)
    {
    }

    /**
     * 设置自定义Query参数
     * 
     * @param dataQuery 查询Query对象
     * @param currentUser 当前用户
     */
    protected void setCustomQueryParameters(Query dataQuery, UserEntity currentUser)
    {
    }

    /**
     * 创建一个新的QueryInfo
     * 
     * @return QueryInfo实例
     */
    protected QueryInfo createQueryInfo()
    {
        // Subclasses override this to supply a configured QueryInfo. Whether the plain instance
        // reports a custom query is up to QueryInfo.
        return new QueryInfo();
    }

    /**
     * 获得查询实体的信息
     * 
     * @return QueryInfo实例
     */
    protected QueryInfo getQueryInfo()
    {
        // Rebuilt on every call while a JDWP debugger agent is attached, so changes to
        // createQueryInfo show up without a restart; otherwise built once and cached on the
        // instance. The field is volatile and is published only once fully built, so the
        // unsynchronized first read never sees a half-built QueryInfo.
        QueryInfo info = queryInfo;
        if (info == null || isDebug)
        {
            // 双重锁定机制
            synchronized (this)
            {
                info = queryInfo;
                if (info == null || isDebug)
                {
                    // The defaults below are filled only when the subclass's QueryInfo reports a
                    // custom query.
                    info = createQueryInfo();
                    if (info != null && info.isCustomQuery())
                    {
                        // Defaults the transformer to one built for this entity class.
                        if (info.getEntityResultTransformer() == null)
                        {
                            info.setEntityResultTransformer(new EntityResultTransformer(getEntityClass()));
                        }

                        // An alias map supplied by the subclass is kept as is. Otherwise one is
                        // built from the entity's annotations.
                        if (info.getAliasMap() == null)
                        {
                            HashMap<String, Object[]> aliasMap = new HashMap<String, Object[]>();
                            Class<?> c = getEntityClass();

                            // Class.getDeclaredFields()不会得到父类的属性
                            List<Field> fields = new ArrayList<>(); // 用来存放属性
                            // Walks up to Object, so inherited fields such as those of BaseEntity
                            // are included. A subclass's fields come before its superclass's, so a
                            // repeated key ends up holding the superclass entry.
                            while (c != null)
                            {
                                fields.addAll(Arrays.asList(c.getDeclaredFields()));
                                c = c.getSuperclass();
                            }

                            // 记录所有表字段名称与对应的列名称
                            String tableAlias = "T0";
                            for (Field field : fields)
                            {
                                // Static fields and enum constants do not map to columns.
                                if (!Modifier.isStatic(field.getModifiers()) && //
                                    !field.isEnumConstant())
                                {
                                    Column column = field.getAnnotation(Column.class);
                                    // For example, @Column(name = "user_name") on a String field
                                    // gives the key USER_NAME with the value ["T0.user_name",
                                    // String.class].
                                    if (column != null)
                                    {
                                        // 本表字段以大写的列名作为Key
                                        aliasMap.put(//
                                            column.name().toUpperCase(),
                                            new Object[] { tableAlias + "." + column.name(),
                                                field.getType() });
                                    }
                                    else
                                    {
                                        // Link columns are keyed by their name with its case kept.
                                        // For example, name dept_name with table alias T1 gives
                                        // the key dept_name with the value ["T1.dept_name", field
                                        // type].
                                        LinkColumn lc = field.getAnnotation(LinkColumn.class);
                                        if (lc != null)
                                        {
                                            String alias = lc.fieldAlias();
                                            if (StringUtils.isEmpty(alias))
                                            {
                                                alias = lc.name();
                                            }
                                            aliasMap.put(//
                                                // 关联字段以其名称作为Key
                                                lc.name(),
                                                new Object[] { lc.tableAlias() + "." + lc.name(),
                                                    field.getType() });
                                        }
                                    }
                                }
                            }
                            info.setAliasMap(aliasMap);
                        }
                    }
                    // Stored only after the defaults are filled, so an unlocked reader never sees
                    // them half set.
                    queryInfo = info;
                }
            }
        }
        return info;
    }

    /**
     * 设置是否保存草稿
     */
    protected void setDraft(Boolean draft)
    {
        // Stored per thread. getDraft reads it back on the same thread.
        this.draft.set(draft);
    }

    /**
     * Cached on the child service, and it refers to the list field on the parent class where that
     * child service's entities are kept.
     */
    private Field subEntityListField = null;

    /**
     * 设置parentEntity中子实体列表值
     * 
     * @param parentEntity 父实体
     * @param subEntities 子实例集合
     * @throws RestException 抛出业务异常信息
     */
    protected void setSubEntityListValue(BaseEntity parentEntity, List<?> subEntities)
    {
        // After the first call the cached field is returned, so the parent class seen first
        // decides which field is used.
        subEntityListField = getSubEntityListField(parentEntity);

        try
        {
            // Writes the list into the parent field through GenericsServiceUtil. Failures become
            // INTERNAL_SERVER_ERROR.
            GenericsServiceUtil.setInstanceProperty(subEntityListField, parentEntity, subEntities);
        }
        catch (Exception e)
        {
            Class<?> c = this.getEntityClass();
            throw new RestException(StatusCode.INTERNAL_SERVER_ERROR,//
                "设置子实体列表【" + c.getSimpleName() + "List】时出错：" + e.getLocalizedMessage(),
                e);
        }
    }

    /**
     * parentEntity中获得子实体列表值
     * 
     * @param parentEntity 父实例
     * @return 子实体列表
     * @throws RestException 抛出业务异常信息
     */
    protected List<Entity> getSubEntityListValue(BaseEntity parentEntity)
    {
        // Reads through the same cached field that setSubEntityListValue uses.
        subEntityListField = getSubEntityListField(parentEntity);

        try
        {
            @SuppressWarnings("unchecked")
            List<Entity> list = (List<Entity>)GenericsServiceUtil.getInstanceProperty(subEntityListField, parentEntity);
            return list;
        }
        catch (Exception e)
        {
            Class<?> c = this.getEntityClass();
            throw new RestException(StatusCode.INTERNAL_SERVER_ERROR,//
                "获得子实体列表【" + c.getSimpleName() + "List】时出错：" + e.getLocalizedMessage(),
                e);
        }
    }

    /**
     * 获得子实体List字段
     * 
     * @param parentEntity 父实体
     * @return
     * @throws RestException
     */
    protected Field getSubEntityListField(BaseEntity parentEntity)
    {
        // The field name is the entity's simple class name with a lowercased first letter plus
        // List. For example, OrderItem becomes orderItemList. It is looked up only among the
        // fields declared on the parent's own class, and a missing field becomes
        // INTERNAL_SERVER_ERROR.
        if (subEntityListField == null)
        {
            // 双重锁定机制
            synchronized (this)
            {
                if (subEntityListField == null)
                {
                    Class<?> parentClass = parentEntity.getClass();

                    // 反射获得泛型真实类型
                    Class<Entity> c = getEntityClass();

                    // 字段名为首字母小写的实体类名加List
                    String fieldName = c.getSimpleName().substring(0, 1).toLowerCase() + c.getSimpleName().substring(1) + "List";

                    try
                    {
                        subEntityListField = parentClass.getDeclaredField(fieldName);
                    }
                    catch (Exception e)
                    {
                        throw new RestException(StatusCode.INTERNAL_SERVER_ERROR, "设置子实体列表【" + fieldName + "】时出错：" + e.getLocalizedMessage(), e);
                    }
                }
            }
        }
        return subEntityListField;
    }

    private Field pidField = null;

    /**
     * 获得子实体的父ID主键
     * 
     * @return
     * @throws RestException
     */
    protected Field getPidField()
    {
        // Takes the first @ParentKeyColumn field declared on the entity class itself, not on its
        // superclasses. If there is none, the cache stays null and the scan repeats on the next
        // call.
        if (pidField == null)
        {
            // 双重锁定机制
            synchronized (this)
            {
                if (pidField == null)
                {
                    Class<?> c = getEntityClass();
                    try
                    {
                        Field[] fields = c.getDeclaredFields();
                        for (Field field : fields)
                        {
                            if (field.isAnnotationPresent(ParentKeyColumn.class))
                            {
                                pidField = field;
                                break;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        throw new RestException(StatusCode.INTERNAL_SERVER_ERROR, "获得子实体【" + c.getSimpleName() + "】的父实体外键字段时出错："
                            + e.getLocalizedMessage(), e);
                    }
                }
            }
        }
        return pidField;
    }

    /**
     * 设置子实体的父主键Pid
     * 
     * @param entity 实例
     * @param pid 父实例ID
     * @throws RestException 抛出业务异常信息
     */
    protected void setPidValue(Entity entity, String pid)
    {
        // Writes the parent id string into the parent-key field through GenericsServiceUtil.
        // Failures become INTERNAL_SERVER_ERROR naming the entity class.
        Field pidField = getPidField();
        try
        {
            GenericsServiceUtil.setInstanceProperty(pidField, entity, pid);
        }
        catch (Exception e)
        {
            Class<?> c = this.getEntityClass();
            throw new RestException(StatusCode.INTERNAL_SERVER_ERROR,//
                "设置子实体【" + c.getSimpleName() + "】的父实体外键属性时出错：" + e.getLocalizedMessage(), e);
        }
    }
}

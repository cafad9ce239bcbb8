/*
 * Describes how an entity is queried: through its repository when no SQL is given, or through a
 * native base query ending in a WHERE clause that binds the user's region as :param0. getCustomSql
 * appends each condition and sort item to that base, resolving names through aliasMap and pushing
 * values onto a shared parameter list whose indexes become the :paramN names. aliasMap is set
 * after construction and must be set before getCustomSql runs.
 */
package com.melmelor.core.dao;

import com.melmelor.core.api.enums.StatusCode;
import com.melmelor.core.exception.RestException;
import com.melmelor.core.util.ConvertUtils;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Sort;

/**
 * 自定义原生查询的信息
 * <p>
 * 查询语句以WHERE子句结尾，并以:param0绑定当前用户的大区，如<br>
 * SELECT T0.*, T1.title FROM t_order_item T0 JOIN t_order T1 ON T1.id = T0.pid WHERE T0.region = :param0
 */
public class QueryInfo
{
    // 查询语句，不是自定义查询时为null
    private final String sql;

    // 是否有关联字段
    private final boolean haveLink;

    // 别名映射：Key对应{带表别名的列名, 字段类型}
    private Map<String, Object[]> aliasMap = null;

    // 结果转换器
    private EntityResultTransformer entityResultTransformer = null;

    /**
     * 不是自定义查询（使用实体表仓库接口）
     */
    public QueryInfo()
    {
        this(null, false);
    }

    /**
     * 自定义查询
     * 
     * @param sql 以WHERE子句结尾的查询语句
     * @param haveLink 是否有关联字段
     */
    public QueryInfo(String sql, boolean haveLink)
    {
        this.sql = sql;
        this.haveLink = haveLink;
    }

    public boolean isCustomQuery()
    {
        return sql != null;
    }

    public boolean isHaveLink()
    {
        return haveLink;
    }

    public Map<String, Object[]> getAliasMap()
    {
        return aliasMap;
    }

    public void setAliasMap(Map<String, Object[]> aliasMap)
    {
        this.aliasMap = aliasMap;
    }

    public EntityResultTransformer getEntityResultTransformer()
    {
        return entityResultTransformer;
    }

    public void setEntityResultTransformer(EntityResultTransformer entityResultTransformer)
    {
        this.entityResultTransformer = entityResultTransformer;
    }

    /**
     * 按ID查询的语句（:param1绑定ID）
     */
    public String getCustomSqlById()
    {
        // Uses :param1 because :param0 is already the region, so the caller's list must hold the
        // region at index 0 and the id at index 1.
        return sql + " AND T0.id = :param1";
    }

    /**
     * 生成查询语句与计数语句
     * 
     * @param conditions 查询条件
     * @param orderBy 排序
     * @param paramList 参数列表，条件的值追加在其后，以:paramN绑定（N为其下标）
     * @return {查询语句, 计数语句}
     * @throws RestException 条件的名称或运算符无效时为NOT_ACCEPTABLE
     */
    public String[] getCustomSql(List<Condition> conditions, OrderBy orderBy, List<Object> paramList)
    {
        StringBuilder where = new StringBuilder(sql);
        if (conditions != null)
        {
            for (Condition condition : conditions)
            {
                Condition.checkOperator(condition.getOperator());
                // Each name resolves through aliasMap to a table-qualified column and its Java
                // type, and the value is converted to that type before binding.
                Object[] column = getColumn(condition.getName());
                // Example, with title mapped to T1.title: paramList [region] plus clause title
                // like %a% appends " AND T1.title like :param1" and the list becomes [region,
                // %a%]; a following between on sort from 1 to 5 adds " AND T0.sort between :param2
                // AND :param3".
                Class<?> type = (Class<?>)column[1];
                where.append(" AND ").append(column[0]).append(' ').append(condition.getOperator()).append(' ')
                    .append(addParameter(paramList, ConvertUtils.convert(condition.getValue(), type)));
                // between取value到value2
                if ("between".equals(condition.getOperator()))
                {
                    where.append(" AND ").append(addParameter(paramList, ConvertUtils.convert(condition.getValue2(), type)));
                }
            }
        }
        // The count query wraps only the filtered SQL, so ORDER BY is added to the data query
        // alone.
        StringBuilder data = new StringBuilder(where);
        Sort sort = orderBy == null ? null : orderBy.toSort();
        if (sort != null)
        {
            String separator = " ORDER BY ";
            for (Sort.Order order : sort)
            {
                // Sort properties use the same alias lookup, so an unknown sort field is rejected
                // with 406 as well; the direction prints as ASC or DESC.
                data.append(separator).append(getColumn(order.getProperty())[0]).append(' ').append(order.getDirection().name());
                separator = ", ";
            }
        }
        return new String[] { data.toString(), "SELECT COUNT(*) FROM (" + where + ") TC" };
    }

    /**
     * 按名称取得别名映射中的列：先按大写的名称，再按原名称
     */
    private Object[] getColumn(String name)
    {
        String key = ConvertUtils.getString(name);
        // Tries the upper-cased name first, then the name as given.
        Object[] column = aliasMap.get(key.toUpperCase());
        if (column == null)
        {
            column = aliasMap.get(key);
        }
        if (column == null)
        {
            throw new RestException(StatusCode.NOT_ACCEPTABLE, "查询字段【" + name + "】无效！");
        }
        return column;
    }

    /**
     * 追加参数，返回其绑定名
     */
    private static String addParameter(List<Object> paramList, Object value)
    {
        paramList.add(value);
        // The bind name is the value's index in the list, e.g. size 3 after the add gives :param2.
        return ":param" + (paramList.size() - 1);
    }
}

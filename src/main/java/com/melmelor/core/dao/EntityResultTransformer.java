/*
 * Turns each row of a native query into a new instance of the entity class by matching the row's
 * column aliases to fields. The constructor walks the class and its superclasses once to build an
 * upper-cased alias-to-field map; transformTuple then creates an instance with the no-argument
 * constructor and sets each matched non-null column, converted to the field's type.
 */
package com.melmelor.core.dao;

import com.melmelor.core.api.enums.StatusCode;
import com.melmelor.core.exception.RestException;
import com.melmelor.core.generics.service.GenericsServiceUtil;
import com.melmelor.core.util.ConvertUtils;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;

import org.hibernate.transform.BasicTransformerAdapter;
import org.springframework.util.StringUtils;

/**
 * 将关联查询的每行结果转换为实体的结果转换器
 * <p>
 * 列别名（不区分大小写）对应实体及其父类字段的@Column名称，或@LinkColumn的fieldAlias（为空时为name）
 */
public class EntityResultTransformer extends BasicTransformerAdapter
{
    private static final long serialVersionUID = 1L;

    // 实体类型
    private final Class<?> entityClass;

    // 大写的列别名对应的字段
    private final transient Map<String, Field> fieldMap = new HashMap<>();

    public EntityResultTransformer(Class<?> entityClass)
    {
        this.entityClass = entityClass;
        // Subclass fields are visited first and putIfAbsent keeps the first field found, so a
        // subclass field shadows a superclass field with the same alias.
        for (Class<?> c = entityClass; c != null; c = c.getSuperclass())
        {
            for (Field field : c.getDeclaredFields())
            {
                Column column = field.getAnnotation(Column.class);
                LinkColumn lc = field.getAnnotation(LinkColumn.class);
                String alias = null;
                if (column != null)
                {
                    // @Column takes precedence when a field carries both annotations.
                    alias = column.name();
                }
                else if (lc != null)
                {
                    alias = StringUtils.hasLength(lc.fieldAlias()) ? lc.fieldAlias() : lc.name();
                }
                if (alias != null)
                {
                    // Keys are upper-cased, so a result alias "Title" or "TITLE" both match column
                    // name "title".
                    fieldMap.putIfAbsent(alias.toUpperCase(), field);
                }
            }
        }
    }

    @Override
    public Object transformTuple(Object[] tuple, String[] aliases)
    {
        try
        {
            Object entity = entityClass.getDeclaredConstructor().newInstance();
            for (int i = 0; i < aliases.length; i++)
            {
                Field field = fieldMap.get(aliases[i].toUpperCase());
                // Aliases with no field are ignored, and a null column leaves the field at its
                // default, e.g. 0 for an int.
                if (field != null && tuple[i] != null)
                {
                    GenericsServiceUtil.setInstanceProperty(field, entity, ConvertUtils.convert(tuple[i], field.getType()));
                }
            }
            return entity;
        }
        catch (ReflectiveOperationException e)
        {
            throw new RestException(StatusCode.INTERNAL_SERVER_ERROR, "查询结果转换为【" + entityClass.getSimpleName() + "】时出错：", e);
        }
    }
}

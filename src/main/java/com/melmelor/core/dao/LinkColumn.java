package com.melmelor.core.dao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记自定义查询中取自关联表的字段
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface LinkColumn
{
    /**
     * 关联表中的列名
     */
    String name();

    /**
     * 关联表在查询语句中的别名
     */
    String tableAlias();

    /**
     * 查询结果中的列别名，为空时使用列名
     */
    String fieldAlias() default "";
}

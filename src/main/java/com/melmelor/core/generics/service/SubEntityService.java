package com.melmelor.core.generics.service;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记实体服务中的子实体服务字段
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SubEntityService
{
    /**
     * 子实体服务的名称
     */
    String name();
}

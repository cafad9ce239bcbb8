package com.melmelor.core.generics.service;

import java.lang.reflect.Field;

/**
 * 泛型服务的反射工具类
 */
public final class GenericsServiceUtil
{
    private GenericsServiceUtil()
    {
    }

    /**
     * 读取实例的字段值（包括私有字段）
     * 
     * @param field 字段
     * @param instance 实例
     * @return 字段值
     * @throws IllegalAccessException
     */
    public static Object getInstanceProperty(Field field, Object instance) throws IllegalAccessException
    {
        // Lifts the private-access check, and the Field passed in stays accessible afterwards.
        field.setAccessible(true);
        return field.get(instance);
    }

    /**
     * 设置实例的字段值（包括私有字段）
     * 
     * @param field 字段
     * @param instance 实例
     * @param value 字段值
     * @throws IllegalAccessException
     */
    public static void setInstanceProperty(Field field, Object instance, Object value) throws IllegalAccessException
    {
        // Field.set throws IllegalArgumentException for a value of another type, so callers
        // convert first.
        field.setAccessible(true);
        field.set(instance, value);
    }
}

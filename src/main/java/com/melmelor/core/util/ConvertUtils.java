/*
 * Static helpers that coerce loose values from requests and query results into strings, ints,
 * booleans or a target class, returning defaults instead of throwing except in convert.
 */
package com.melmelor.core.util;

import com.melmelor.core.api.enums.StatusCode;
import com.melmelor.core.exception.RestException;

import org.springframework.core.convert.ConversionException;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * 类型转换工具类
 */
public final class ConvertUtils
{
    private ConvertUtils()
    {
    }

    /**
     * 转换为字符串，null为空字符串
     */
    public static String getString(Object value)
    {
        return value == null ? "" : value.toString();
    }

    /**
     * 转换为整数，null、空白或非数字为0
     */
    public static int getInteger(Object value)
    {
        try
        {
            // Surrounding spaces are trimmed, so " 42 " gives 42, while "4.2" or a number beyond
            // int range gives 0.
            return Integer.parseInt(getString(value).trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * 转换为布尔值，"true"或"1"为true
     */
    public static boolean getBoolean(Object value)
    {
        String text = getString(value).trim();
        // Only "true" in any letter case or exactly "1" is true; "yes" or "2" is false.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    /**
     * 转换为指定类型（查询条件的值与查询结果的列值）
     * 
     * @param value 值
     * @param type 目标类型
     * @return 转换后的值
     * @throws RestException 不能转换时为NOT_ACCEPTABLE
     */
    public static <T> T convert(Object value, Class<T> type)
    {
        try
        {
            // Uses Spring's shared default conversion service, e.g. "2" to Integer gives 2; a
            // ConversionException becomes 406 naming the value and target type.
            return DefaultConversionService.getSharedInstance().convert(value, type);
        }
        catch (ConversionException e)
        {
            throw new RestException(StatusCode.NOT_ACCEPTABLE, "数据【" + value + "】不能转换为【" + type.getSimpleName() + "】！");
        }
    }
}

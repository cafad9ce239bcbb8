/*
 * Parses JSON text into one object or a typed list with one shared Jackson ObjectMapper built from
 * Spring's Jackson2ObjectMapperBuilder defaults, and rethrows Jackson processing errors as
 * IllegalArgumentException carrying the original message.
 */
package com.melmelor.core.util;

import java.util.List;

import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON解析工具类（与Spring的Jackson配置一致）
 */
public final class JsonParser
{
    /**
     * Built once and shared; a configured ObjectMapper can be used from many threads at once.
     */
    private static final ObjectMapper MAPPER = Jackson2ObjectMapperBuilder.json().build();

    private JsonParser()
    {
    }

    /**
     * 解析JSON对象
     * 
     * @param jsonString JSON文本
     * @param c 对象类型
     * @return 对象
     * @throws IllegalArgumentException 文本为空或格式不正确
     */
    public static <T> T parseJsonObject(String jsonString, Class<T> c)
    {
        try
        {
            return MAPPER.readValue(jsonString, c);
        }
        catch (JsonProcessingException e)
        {
            throw new IllegalArgumentException(e.getOriginalMessage(), e);
        }
    }

    /**
     * 解析JSON数组
     * 
     * @param jsonString JSON文本
     * @param c 元素类型
     * @return 对象列表
     * @throws IllegalArgumentException 文本为空或格式不正确
     */
    public static <T> List<T> parseJsonArray(String jsonString, Class<T> c)
    {
        try
        {
            // The collection type makes Jackson build each element as c instead of as a generic
            // map.
            return MAPPER.readValue(jsonString, MAPPER.getTypeFactory().constructCollectionType(List.class, c));
        }
        catch (JsonProcessingException e)
        {
            throw new IllegalArgumentException(e.getOriginalMessage(), e);
        }
    }
}

/*
 * Models one filter clause of name, operator and one or two values, parsed from a client's JSON
 * array or built in code. WhereSpecification for repository queries and QueryInfo for native SQL
 * both call checkOperator on each clause before using it, and both read value2 only for between.
 */
package com.melmelor.core.dao;

import com.melmelor.core.api.enums.StatusCode;
import com.melmelor.core.exception.RestException;
import com.melmelor.core.util.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.util.StringUtils;

/**
 * 查询条件
 */
public class Condition
{
    /**
     * 支持的运算符（between取value到value2）
     */
    private static final List<String> OPERATORS = Arrays.asList("=", "<>", ">", ">=", "<", "<=", "like", "between");

    // 属性名或列名
    private String name;

    // 运算符
    private String operator;

    // 值
    private Object value;

    // 第二个值（between）
    private Object value2;

    /**
     * 解析查询条件数组，如[{"name":"title","operator":"like","value":"%a%"}]
     * 
     * @param jsonString 查询条件的JSON文本
     * @return 查询条件列表，文本为空时为null
     * @throws RestException 格式不正确时为NOT_ACCEPTABLE
     */
    public static List<Condition> parseConditionArray(String jsonString)
    {
        // Null or empty text means no filter, so callers get null rather than an empty list and
        // must handle null.
        if (!StringUtils.hasLength(jsonString))
        {
            return null;
        }
        try
        {
            return JsonParser.parseJsonArray(jsonString, Condition.class);
        }
        catch (Exception e)
        {
            // Any exception from parsing, such as malformed JSON, becomes NOT_ACCEPTABLE (406)
            // with the parser's message appended.
            throw new RestException(StatusCode.NOT_ACCEPTABLE, "查询条件格式不正确：" + e.getLocalizedMessage());
        }
    }

    /**
     * 创建只有一个条件的查询条件列表
     */
    public static List<Condition> createSingleConditionArray(String name, String operator, Object value, Object value2)
    {
        Condition condition = new Condition();
        condition.setName(name);
        condition.setOperator(operator);
        condition.setValue(value);
        condition.setValue2(value2);
        // Returns a mutable ArrayList, so callers may add further clauses.
        List<Condition> conditions = new ArrayList<>();
        conditions.add(condition);
        return conditions;
    }

    /**
     * 检查运算符是否支持
     * 
     * @throws RestException 不支持时为NOT_ACCEPTABLE
     */
    public static void checkOperator(String operator)
    {
        // Matching is exact and case-sensitive, so "LIKE" or "!=" is rejected with 406, and so is
        // a null operator.
        if (!OPERATORS.contains(operator))
        {
            throw new RestException(StatusCode.NOT_ACCEPTABLE, "查询条件的运算符【" + operator + "】无效！");
        }
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getOperator()
    {
        return operator;
    }

    public void setOperator(String operator)
    {
        this.operator = operator;
    }

    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public Object getValue2()
    {
        return value2;
    }

    public void setValue2(Object value2)
    {
        this.value2 = value2;
    }

    @Override
    public String toString()
    {
        // value2 is not printed, so a between clause shows only its lower bound.
        return name + " " + operator + " " + value;
    }
}

/*
 * Parses a comma-separated sort expression into a Spring Sort once, at construction; QueryInfo
 * later maps each property through its alias map.
 */
package com.melmelor.core.dao;

import com.melmelor.core.util.ConvertUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Sort;

/**
 * 排序表达式，如"title desc,createTime"（逗号分隔，每项可带asc或desc）
 */
public class OrderBy
{
    // 解析后的排序，表达式为空时为null
    private final Sort sort;

    public OrderBy(String expression)
    {
        List<Sort.Order> orders = new ArrayList<>();
        for (String item : ConvertUtils.getString(expression).split(","))
        {
            // E.g. " title desc " splits to [title, desc] and sorts descending; any other second
            // word sorts ascending, and empty items such as those from ",," are skipped.
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty())
            {
                orders.add(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? Sort.Order.desc(parts[0])
                    : Sort.Order.asc(parts[0]));
            }
        }
        sort = orders.isEmpty() ? null : Sort.by(orders);
    }

    /**
     * 转换为Spring的排序
     * 
     * @return 排序，表达式为空时为null
     */
    public Sort toSort()
    {
        return sort;
    }
}

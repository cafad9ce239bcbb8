/*
 * Item row in t_order_item. Each item points to its order through pid and carries a read-only
 * order title. OrderItemService's list query fills that title by joining t_order. The LinkColumn
 * aliases must match the aliases in that query.
 */
package com.melmelor.example;

import com.melmelor.core.dao.LinkColumn;
import com.melmelor.core.dao.ParentKeyColumn;
import com.melmelor.core.entity.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 订单明细
 */
@Entity
@Table(name = "t_order_item")
public class OrderItem extends BaseEntity
{
    // 订单ID
    @ParentKeyColumn
    @Column(name = "pid")
    private String pid;

    // 名称
    @Column(name = "name")
    private String name;

    // 数量
    @Column(name = "quantity")
    private int quantity;

    // 订单标题，取自关联的订单
    @Transient
    @LinkColumn(name = "title", tableAlias = "T1", fieldAlias = "orderTitle")
    private String orderTitle;

    /**
     * Parent order id; the join in OrderItemService matches it to t_order.id.
     */
    public String getPid()
    {
        return pid;
    }

    public void setPid(String pid)
    {
        this.pid = pid;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getQuantity()
    {
        return quantity;
    }

    public void setQuantity(int quantity)
    {
        this.quantity = quantity;
    }

    /**
     * No setter: the value comes only from the query column aliased orderTitle, taken from table
     * alias T1.
     */
    public String getOrderTitle()
    {
        return orderTitle;
    }
}

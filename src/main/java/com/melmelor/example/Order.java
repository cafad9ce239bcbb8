/*
 * Order row stored in t_order with a title and an amount. The item list is @Transient, so JPA does
 * not save it with the row. OrderService ties it to OrderItemService by the field name
 * orderItemList, and the tests show the items stored in t_order_item, so renaming the field breaks
 * that link.
 */
package com.melmelor.example;

import com.melmelor.core.entity.BaseEntity;

import java.math.BigDecimal;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * 订单
 */
@Entity
@Table(name = "t_order")
public class Order extends BaseEntity
{
    // 标题
    @Column(name = "title")
    private String title;

    // 金额
    @Column(name = "amount")
    private BigDecimal amount;

    // 订单明细（子实体）
    @Transient
    private List<OrderItem> orderItemList;

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public BigDecimal getAmount()
    {
        return amount;
    }

    public void setAmount(BigDecimal amount)
    {
        this.amount = amount;
    }

    /**
     * Null unless set; OrderService.getInitialData starts it as an empty list.
     */
    public List<OrderItem> getOrderItemList()
    {
        return orderItemList;
    }

    public void setOrderItemList(List<OrderItem> orderItemList)
    {
        this.orderItemList = orderItemList;
    }
}

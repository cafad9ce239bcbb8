/*
 * Read-only t_order row for selection lists; only title has a getter, so select responses carry no
 * amount.
 */
package com.melmelor.example;

import com.melmelor.core.entity.BaseSelectEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * 订单选择列表的行
 */
@Entity
@Table(name = "t_order")
public class OrderSelect extends BaseSelectEntity
{
    // 标题
    @Column(name = "title")
    private String title;

    public String getTitle()
    {
        return title;
    }
}

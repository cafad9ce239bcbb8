/*
 * Builds the JPA criteria predicate for repository queries: an equality on region with the current
 * user's region is added first, then one predicate per condition, all joined with AND. Each
 * condition's operator is checked, its name is resolved to an entity attribute path, and its value
 * is converted to that attribute's Java type before the comparison is built.
 */
package com.melmelor.core.dao;

import com.melmelor.core.api.enums.StatusCode;
import com.melmelor.core.exception.RestException;
import com.melmelor.core.user.entity.UserEntity;
import com.melmelor.core.util.ConvertUtils;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.data.jpa.domain.Specification;

/**
 * 单表查询条件：大区等于当前用户的大区，且每个查询条件都成立
 *
 * @param <Entity> 实体的泛型
 */
public class WhereSpecification<Entity> implements Specification<Entity>
{
    private static final long serialVersionUID = 1L;

    // 查询条件
    private final List<Condition> conditions;

    // 当前用户
    private final UserEntity currentUser;

    public WhereSpecification(List<Condition> conditions, UserEntity currentUser)
    {
        this.conditions = conditions;
        this.currentUser = currentUser;
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Predicate toPredicate(Root<Entity> root, CriteriaQuery<?> query, CriteriaBuilder cb)
    {
        List<Predicate> predicates = new ArrayList<>();
        // The region filter is added even when conditions is null or empty, so results stay
        // limited to the user's region.
        predicates.add(cb.equal(root.get("region"), currentUser.getRegion()));
        if (conditions != null)
        {
            for (Condition condition : conditions)
            {
                Condition.checkOperator(condition.getOperator());
                Path path;
                try
                {
                    // root.get throws IllegalArgumentException for an attribute the entity lacks;
                    // that is reported as 406 naming the attribute.
                    path = root.get(condition.getName());
                }
                catch (IllegalArgumentException e)
                {
                    throw new RestException(StatusCode.NOT_ACCEPTABLE, "查询条件的属性【" + condition.getName() + "】无效！");
                }
                // 值转换为属性的类型
                Class<?> type = path.getJavaType();
                // E.g. value "5" for an int attribute becomes 5 before comparison; a value that
                // cannot convert surfaces as 406 from ConvertUtils.
                Comparable value = (Comparable)ConvertUtils.convert(condition.getValue(), type);
                switch (condition.getOperator())
                {
                    case "=":
                        predicates.add(cb.equal(path, value));
                        break;
                    case "<>":
                        predicates.add(cb.notEqual(path, value));
                        break;
                    case ">":
                        predicates.add(cb.greaterThan(path, value));
                        break;
                    case ">=":
                        predicates.add(cb.greaterThanOrEqualTo(path, value));
                        break;
                    case "<":
                        predicates.add(cb.lessThan(path, value));
                        break;
                    case "<=":
                        predicates.add(cb.lessThanOrEqualTo(path, value));
                        break;
                    case "like":
                        predicates.add(cb.like(path, (String)value));
                        break;
                    default:
                        // checkOperator has already limited the operator to the eight supported
                        // ones, so this branch handles only between, with value2 converted to the
                        // same type as the upper bound.
                        predicates.add(cb.between(path, value, (Comparable)ConvertUtils.convert(condition.getValue2(), type)));
                        break;
                }
            }
        }
        return cb.and(predicates.toArray(new Predicate[0]));
    }
}

package com.obsavan.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityConditionList;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;

/**
 * Utilities for database query
 *
 */
public class DBUtil {
    /**
     * Splits the ids into IN expressions of at most 1000 values each, joined by OR; 2500 ids give
     * batches = 3, sized 1000, 1000 and 500 (last = 2500 - 2 * 1000), and 2000 ids give 2 of 1000.
     * No ids give one empty batch.
     */
    public static EntityConditionList getInConditionList(final String lhs, final List issueIds) {
        final int size = issueIds.size();
        final int ins = 1000;
        int batches = size == 0 ? 1 : (size - 1) / ins + 1;
        int last = size - (batches - 1) * ins;

        List[] ins1000 = new List[batches];

        Iterator i = issueIds.iterator();
        for (int b = 0; b < batches; b++) {
            List batch = new ArrayList();
            // Only the final batch takes the remainder, so next() is called exactly size times.
            if (b != batches-1) {
                for (int j = 0; j < ins; j++) {
                    batch.add(i.next());
                }
            } else {
                for (int j=0; j < last; j++) {
                    batch.add(i.next());
                }
            }
            ins1000[b] = batch;
        }

        List<EntityCondition> conditions = new ArrayList<EntityCondition>();
        for (List rhs : ins1000) {
            conditions.add(new EntityExpr(lhs, EntityOperator.IN, rhs));
        }
        return new EntityConditionList(conditions, EntityOperator.OR);
    }
}

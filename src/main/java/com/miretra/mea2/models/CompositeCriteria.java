package com.miretra.mea2.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a set of constraints that must all be met by a candidate object.
 * This class utilizes the composite design pattern.
 */
public class CompositeCriteria<T> implements Criteria<T> {

    /**
     * The list of Criteria objects that together form this composite.
     */
    final List<Criteria<T>> criteriaList = new ArrayList<>();

    /**
     * Default Constructor.
     */
    public CompositeCriteria() {}

    /**
     * Constructor that accepts a Criteria array.
     */
    public CompositeCriteria(Criteria<T>[] criteria) {
        // Passing a null array throws NullPointerException; null elements trip the assert only
        // when assertions are enabled.
        for (Criteria<T> filter : criteria) {
            addCriteria(filter);
        }
    }

    @Override
    public boolean matches(T object) {

        for (Criteria<T> criteria : criteriaList) {
            // Null entries are skipped; an empty composite matches every object.
            if ((criteria != null) && !criteria.matches(object)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Add the supplied criteria to this composite instance.
     */
    public void addCriteria(Criteria<T> criteria) {
        assert (criteria != null);
        criteriaList.add(criteria);
    }

    /**
     * Removes the first occurence of the supplied criteria from this composite instance.
     * Does nothing if the given criteria isn't a child of this composite.
     */
    public void removeCriteria(Criteria<T> criteria) {
        // Removal relies on equals, so only the first equal entry is dropped.
        criteriaList.remove(criteria);
    }

}

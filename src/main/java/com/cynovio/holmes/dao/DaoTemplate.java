/*
 * Generic CRUD contract for an entity T keyed by ID, where every operation defaults to throwing.
 * An operation an implementation leaves out fails only at runtime, because NotImplementedException
 * is unchecked, while SQLException stays declared on every operation.
 */
package com.cynovio.holmes.dao;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Each default throws NotImplementedException, so an implementation only has to override the operations it supports.
 * Java, so that implementations may return nullable results and take List or MutableList.
 */
public interface DaoTemplate<T, ID> {

    default void create(T src) throws SQLException {
        throw new NotImplementedException("Method not yet implemented");
    }

    default void createAll(List<T> src) throws SQLException {
        throw new NotImplementedException("Method not yet implemented");
    }

    default T find(ID id) throws SQLException {
        throw new NotImplementedException("Method not yet implemented");
    }

    default List<T> findAll() throws SQLException {
        throw new NotImplementedException("Method not yet implemented");
    }

    /**
     * Unlike find, this declares DataNotFoundException, so callers must handle an id that has no
     * row.
     */
    default T get(ID id) throws SQLException, DataNotFoundException {
        throw new NotImplementedException("Method not yet implemented");
    }

    /**
     * save has two overloads. A call with a List resolves to save(List) at compile time, so an
     * implementation has to override that overload to accept lists.
     */
    default void save(T src) throws SQLException {
        throw new NotImplementedException("Method not yet implemented");
    }

    default void save(List<T> src) throws SQLException {
        throw new NotImplementedException("Method not yet implemented");
    }

    /**
     * Returns the count of rows removed.
     */
    default int delete(T src) throws SQLException {
        // delete(List) is a separate default, so overriding only delete(T) still leaves list
        // deletion throwing.
        throw new NotImplementedException("Method not yet implemented");
    }

    default int delete(List<T> src) throws SQLException {
        throw new NotImplementedException("Method not yet implemented");
    }
}

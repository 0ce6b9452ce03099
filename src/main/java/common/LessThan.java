/*
 * Implementations receive both values as plain Objects and decide the comparison themselves.
 */
package common;

/**
 * The order of ObjectList.sort, which puts b before a when lessThan(a, b) is true.
 */
public interface LessThan
{
    boolean lessThan(Object a, Object b);
}

/*
 * Stand-in for the GoldenGate Java adapter API: the kinds of object a DDL acts on.
 */
package oracle.goldengate.datasource;

public enum ObjectType {
    TABLE, INDEX, VIEW
}

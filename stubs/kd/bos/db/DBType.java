// Stand-in for the host platform: the kinds of database; the stand-in's databases are H2.
package kd.bos.db;

public enum DBType {
    H2, SQLServer
}

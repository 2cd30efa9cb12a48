// Stand-in for the host platform: a database route. Every route, whatever its key, leads to the one
// H2 database of DB, so the key is not kept.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("base");

    public static final DBRoute basedata = new DBRoute("basedata");

    public static final DBRoute meta = new DBRoute("meta");

    public DBRoute(String routeKey) {
    }
}

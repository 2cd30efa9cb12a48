// Stand-in for the host platform: a database route. Every route leads to the one H2 database of DB.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("base");

    public static final DBRoute basedata = new DBRoute("basedata");

    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}

/* Stand-in for the host platform class kd.bos.db.DBRoute: names the database a statement runs on. */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute workflow = new DBRoute("workflow");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}

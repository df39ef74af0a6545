/* Stand-in for the host platform class kd.bos.servicehelper.devportal.BizAppServiceHelp: looks up business apps (entity bos_devportal_bizapp) by id or number. */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class BizAppServiceHelp {
    private static final String BIZAPP = "bos_devportal_bizapp";

    private BizAppServiceHelp() {
    }

    /** The id of the app with that number, or null. */
    public static String getAppIdByAppNumber(String appNumber) {
        DynamicObject app = QueryServiceHelper.queryOne(BIZAPP, "id", new QFilter[] {new QFilter("number", "=", appNumber)});
        return app == null ? null : app.getString("id");
    }

    /** The number of the app with that id, or null. */
    public static String getAppNumByAppId(String appId) {
        DynamicObject app = QueryServiceHelper.queryOne(BIZAPP, "number", new QFilter[] {new QFilter("id", "=", appId)});
        return app == null ? null : app.getString("number");
    }
}

/*
 * Test helpers shared by the log tests: they put the store, the workflow database, the open forms
 * and the request context back to a known state, seed job and dead-letter data, open lists and
 * forms as a user would, and read back row ids.
 */
package kd.bos.bec.log;

import static kd.bos.bec.TestData.save;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.EntityStore;
import kd.bos.workflow.engine.WfConfigurationUtil;

/** Seeds data and opens the log forms and lists as the user does. */
final class Seeds {
    private Seeds() {
    }

    /**
     * Clears every source of state the tests touch and restores zh_CN, user 1 and the
     * multi-language log setting off; tests that change the language or the user rely on it
     * running before and after them.
     */
    static void reset() {
        EntityStore.clear();
        DB.reset(DBRoute.workflow);
        FormView.reset();
        RequestContext.get().setLang(Lang.zh_CN);
        RequestContext.get().setUserId(1L);
        WfConfigurationUtil.setEnableShowMutiLangLog(false);
    }


    static void job(String entity, long id, String executor, String createdate) {
        // Every seeded job gets process instance 7; only id, executor and createdate vary.
        save(entity, "id", id, "processinstanceid", 7L, "executor", executor, "createdate", createdate);
    }

    static void sql(String sql, Object... params) {
        // Runs against the workflow route, the same one reset clears.
        DB.execute(DBRoute.workflow, sql, params);
    }

    /** The ids of the rows of T_EVT_DEADLETTERJOB. */
    static List<Object> deadLetters() {
        List<Object> ids = new ArrayList<>();
        // Ordered by fid so tests can compare against a fixed list.
        DB.queryDataSet("t", DBRoute.workflow, "SELECT fid FROM t_evt_deadletterjob ORDER BY fid").forEach(r -> ids.add(r.get("fid")));
        return ids;
    }

    static ListView list(FormView parent, String entity, Map<String, String> data) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        // The data map may be null, meaning no preset filters.
        p.setCustomParam("data", data);
        parent.showForm(p);
        // The page id is read after showForm, and the view is fetched from the parent that showed
        // it.
        return (ListView) parent.getView(p.getPageId());
    }

    static FormView form(String entity, Object pk) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId(entity);
        p.setPkId(pk);
        // Opened on its own, not under a home view.
        return FormView.open(p);
    }

    static List<Object> ids(ListView list) {
        // Ids of the rows on the current page only, in display order.
        return list.rows().stream().map(r -> r.get("id")).collect(Collectors.toList());
    }
}

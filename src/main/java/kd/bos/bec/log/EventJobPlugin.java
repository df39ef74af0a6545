/*
 * Fills the exceptionmessage field of a bound job record by trying several stores in turn and
 * stopping at the first non-empty text. When processinstanceid is non-zero it reads evt_loges
 * through LogORM, then the evt_log table if no row came back. If the text is still empty it reads
 * fexceptionmsg from t_evt_hijobrecord, then t_evt_jobrecord, matching frootjobid to the job id.
 * The advconap1 panel is hidden unless the request language is zh_CN.
 */
package kd.bos.bec.log;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.util.PluginUtil;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;

public class EventJobPlugin extends AbstractFormPlugin {

    /**
     * Records failed evt_loges queries without stopping the fallback lookups.
     */
    private static Log log = LogFactory.getLog(EventJobPlugin.class);
    private static final String EXCEPTIONMESSAGE = "exceptionmessage";

    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
    public void afterBindData(EventObject e){
        String lang = RequestContext.get().getLang().toString();
        if(!"zh_CN".equalsIgnoreCase(lang)){
            getView().setVisible(false, new String[]{"advconap1"});
        }
        String fcontent = null;
        Long jobid = (Long)this.getModel().getValue("id");

        Long processinstanceid = (Long) this.getModel().getValue("processinstanceid");
        // The log tables are read only for jobs with a non-zero process instance; both lookups
        // share the jobid filter.
        if(!(processinstanceid == 0)) {
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("jobid", "=", jobid));
            Row row = null;
            try{
                DataSet ds = LogORM.create().queryDataSet("evt_loges", "logdata_tag", filters.toArray(new QFilter[0]) , 1, 0);
                try{
                    Iterator<Row> iter = ds.iterator();
                    // If several rows come back, the last one's text wins; the same holds for each
                    // later lookup.
                    while (iter.hasNext()) {
                        row = iter.next();
                        fcontent = row.getString("logdata_tag");
                    }
                }finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
            }catch (Throwable throwable){
                EventJobPlugin.log.warn("LogORM.queryDataSet is faile : message :" + WfUtils.getExceptionStacktrace(throwable));
            }
            //查询标准表evt_log
            if(row == null){
                DataSet ds = QueryServiceHelper.queryDataSet("EventJobPlugin.queryContent", "evt_log", "content", filters.toArray(new QFilter[0]), null);
                try {
                    Iterator<Row> iter = ds.iterator();
                    while (iter.hasNext()) {
                        row = iter.next();
                        fcontent = row.getString("content");
                    }
                }finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
            }
            // Written even when null, so an earlier field value does not remain.
            this.getModel().setValue(EXCEPTIONMESSAGE, fcontent);
        }

        // Falls back to job-record tables on the workflow database route, matched by root job id.
        if(PluginUtil.isEmpty(fcontent)){
            //若找不到evt_log
            String hijobStr = "SELECT fexceptionmsg FROM t_evt_hijobrecord WHERE frootjobid = ? ";
            DataSet ds = DB.queryDataSet("EventJobPlugin", DBRoute.workflow, hijobStr, new Object[] {jobid});
            try {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    fcontent = row.getString("fexceptionmsg");
                }
            }finally {
                if (ds != null) {
                    ds.close();
                }
            }
            this.getModel().setValue(EXCEPTIONMESSAGE, fcontent);
        }
        // Reached only when the history record table gave no text, so the current record table is
        // the last source tried.
        if(PluginUtil.isEmpty(fcontent)){
            String jobStr = "SELECT fexceptionmsg FROM t_evt_jobrecord WHERE frootjobid = ? ";
            DataSet ds = DB.queryDataSet("EventJobPlugin", DBRoute.workflow, jobStr, new Object[] {jobid});
            try {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    fcontent = row.getString("fexceptionmsg");
                }
            }finally {
                if (ds != null) {
                    ds.close();
                }
            }
            this.getModel().setValue(EXCEPTIONMESSAGE, fcontent);
        }
    }
}

/*
 * Keeps abnormal subscriptions in evt_abnormalsubs and moves them to evt_hiabnormalsubs when they
 * are relieved, using the platform's query, load, save and delete helpers. addOneAbnormalSub
 * writes one new row per call. relieveAbnormalSub copies the matching row into history and then
 * deletes it with the same filter. findEvtAbnormalSubEntitysBySubId reads only the chosen fields
 * back into EvtAbnormalSubEntity objects. The constants below hold the entity and field keys, so
 * writes, copies and reads all use the same names.
 */
package kd.bos.bec.engine;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.engine.devops.rule.persistent.EvtAbnormalSubEntity;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 事件中心服务实现，数据保存在异常订阅（evt_abnormalsubs）及其历史（evt_hiabnormalsubs）中
 */
public class EvtServiceImpl implements EvtService {

    private static final String EVT_ABNORMALSUBS = "evt_abnormalsubs";
    private static final String EVT_HIABNORMALSUBS = "evt_hiabnormalsubs";
    private static final String ID = "id";
    private static final String SUBSCRIPTIONID = "subscriptionid";
    private static final String SUBSCRIPTIONNUMBER = "subscriptionnumber";
    private static final String SUBSTATE = "substate";
    private static final String DEALOPTION = "dealoption";
    private static final String EXPLAIN = "explain";

    @Override
    public void addOneAbnormalSub(Long subscriptionId, String dealOption, LocaleString explain) {
        // Only the number is read. When no subscription has this id, the row is still saved, with
        // a null subscription number.
        DynamicObject subscription = QueryServiceHelper.queryOne("evt_subscription", "number",
                new QFilter[] { new QFilter(ID, "=", subscriptionId) });
        DynamicObject abnormalSub = new DynamicObject(EntityMetadataCache.getDataEntityType(EVT_ABNORMALSUBS));
        abnormalSub.set(SUBSCRIPTIONID, subscriptionId);
        abnormalSub.set(SUBSCRIPTIONNUMBER, subscription == null ? null : subscription.getString("number"));
        abnormalSub.set(SUBSTATE, "1");
        abnormalSub.set(DEALOPTION, dealOption);
        abnormalSub.set(EXPLAIN, explain);
        SaveServiceHelper.save(new DynamicObject[] { abnormalSub });
    }

    @Override
    public void relieveAbnormalSub(Long abnormalSubId) {
        QFilter[] filters = new QFilter[] { new QFilter(ID, "=", abnormalSubId) };
        // These five fields are the only ones the history copy below reads, so loading just them
        // is enough.
        String fields = String.join(",", SUBSCRIPTIONID, SUBSCRIPTIONNUMBER, SUBSTATE, DEALOPTION, EXPLAIN);
        // When nothing matches the id, the loop body never runs and no history row is written.
        for (DynamicObject abnormalSub : BusinessDataServiceHelper.load(EVT_ABNORMALSUBS, fields, filters)) {
            DynamicObject hiAbnormalSub = new DynamicObject(EntityMetadataCache.getDataEntityType(EVT_HIABNORMALSUBS));
            hiAbnormalSub.set(SUBSCRIPTIONID, abnormalSub.get(SUBSCRIPTIONID));
            hiAbnormalSub.set(SUBSCRIPTIONNUMBER, abnormalSub.get(SUBSCRIPTIONNUMBER));
            hiAbnormalSub.set(SUBSTATE, abnormalSub.get(SUBSTATE));
            hiAbnormalSub.set(DEALOPTION, abnormalSub.get(DEALOPTION));
            // The explain text is rebuilt from its locale map, so the history row gets its own
            // LocaleString rather than sharing the loaded one.
            hiAbnormalSub.set(EXPLAIN, LocaleString.fromMap(abnormalSub.getLocaleString(EXPLAIN)));
            SaveServiceHelper.save(new DynamicObject[] { hiAbnormalSub });
        }
        // The delete runs only after the copy is saved, so a record leaves the abnormal list only
        // once its history row exists. Reusing the same filters keeps both steps on one id.
        DeleteServiceHelper.delete(EVT_ABNORMALSUBS, filters);
    }

    @Override
    public List<EvtAbnormalSubEntity> findEvtAbnormalSubEntitysBySubId(List<Long> abnormalSubIds,
            String selectFields) {
        // Field keys are lower case; the callers name them in camel case, e.g. "subState".
        String fields = selectFields.toLowerCase();
        // The id is always loaded on top of the requested fields. A null selectFields fails at
        // toLowerCase before any query runs.
        DynamicObject[] abnormalSubs = BusinessDataServiceHelper.load(EVT_ABNORMALSUBS, ID + "," + fields,
                new QFilter[] { new QFilter(ID, "in", abnormalSubIds) });
        List<EvtAbnormalSubEntity> entities = new ArrayList<>(abnormalSubs.length);
        for (DynamicObject abnormalSub : abnormalSubs) {
            // Only the selected fields are read.
            Long subscriptionId = abnormalSub.containsProperty(SUBSCRIPTIONID)
                    ? abnormalSub.getLong(SUBSCRIPTIONID) : null;
            String subState = abnormalSub.containsProperty(SUBSTATE) ? abnormalSub.getString(SUBSTATE) : null;
            // With selectFields "subState", each entity gets a null subscriptionId and the stored
            // state, such as "1".
            entities.add(new EvtAbnormalSubEntity(subscriptionId, subState));
        }
        return entities;
    }
}

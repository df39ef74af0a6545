/*
 * Backs the modal dialog for adding abnormal subscriptions. On the OK button it collects the
 * chosen subscription ids, deal option and explanation, checks that the required fields are filled
 * and that no chosen subscription is already recorded, and returns a map to the parent list page.
 * The parent reads that map by the same three keys.
 */
package kd.bos.bec.rule.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;

public class EvtAddAbnomalSubPlugin extends AbstractFormPlugin {
    private static final String BTNOK = "btnok";
    private static final String SUBSCRIPTIONID = "subscriptionid";
    private static final String DEALOPTION = "dealoption";
    private static final String EXPLAIN = "explain";
    
    public void registerListener(final EventObject e) {
        this.addClickListeners(new String[]{BTNOK});
    }
    
    /**
     * Missing input or a failed check returns early and leaves the dialog open; any other key goes
     * straight to closing.
     */
    public void click(final EventObject evt) {
        final Control control = (Control)evt.getSource();
        final String key = control.getKey();
        if (BTNOK.equals(key)) {
            List<Long> subscriptionIds = this.getSubscriptionId();
            final Object dealOption = this.getModel().getValue(DEALOPTION);
            final OrmLocaleValue explain = (OrmLocaleValue)this.getModel().getValue(EXPLAIN);
            // An empty subscription list counts as a missing required field, like a null or empty
            // deal option.
            if (dealOption != null && (!WfUtils.isEmptyForCollection(subscriptionIds) && !WfUtils.isEmpty(String.valueOf(dealOption)))) {
                if (!checkSubscription(String.valueOf(dealOption), subscriptionIds)){
                    return;
                }
                final Map<String, Object> map = new HashMap<>(2);
                map.put(SUBSCRIPTIONID, subscriptionIds);
                map.put(DEALOPTION, String.valueOf(dealOption));
                // A missing explanation is replaced by an empty LocaleString, so the parent always
                // receives a non-null value under EXPLAIN.
                if (explain != null) {
                    map.put(EXPLAIN, LocaleString.fromMap(explain));
                }
                else {
                    map.put(EXPLAIN, new LocaleString(""));
                }
                this.getView().returnDataToParent(map);
            }
            else {
                this.getView().showTipNotification(ResManager.loadKDString("请录入必录字段。", "EvtAddAbnomalSubPlugin_1", "bos-bec-formplugin", new Object[0]), Integer.valueOf(3000));
                return;
            }
        }
        this.getView().close();
        super.click(evt);
    }

    /**
     * Returns true when none of the chosen subscriptions has an abnormal record yet. Otherwise it
     * collects the subscription numbers that block the add, except records in state "2" when the
     * option is "suspendSub". For example, with "suspendSub" and existing records in states "2"
     * and "1", only the second number is listed and the add is refused.
     */
    private boolean checkSubscription(String dealOption, List<Long> subscriptionIds) {
        DynamicObject[] evtSubscriptions = BusinessDataServiceHelper.load("evt_abnormalsubs",
                "id,subscriptionid,substate,subscriptionnumber", new QFilter[]{
                        new QFilter("subscriptionId", "in", subscriptionIds)});
        if (evtSubscriptions == null || evtSubscriptions.length == 0) {
            return true;
        }

        StringJoiner subNumbers = new StringJoiner(",");
        for (DynamicObject dynamicObject : evtSubscriptions) {
            if ("suspendSub".equals(dealOption) && "2".equals(dynamicObject.getString("substate"))) {
                continue;
            }
            subNumbers.add(dynamicObject.getString("subscriptionnumber"));
        }
        // Any collected number blocks the add, and all of them are listed in the tip.
        if (subNumbers.length() > 0) {
            getView().showTipNotification(String.format(ResManager.loadKDString(
                    "编码为[%s]的订阅已经在异常订阅列表中记录，无法新增，请先恢复异常订阅或重新选择事件订阅。",
                    "EvtAddAbnomalSubPlugin_2", "bos-bec-formplugin", new Object[0]), subNumbers), Integer.valueOf(3000));
            return false;
        }
        return true;
    }

    /**
     * Reads the multi-select basedata field and takes the id of each row's fbasedataid object; a
     * null value gives an empty list.
     */
    private List<Long> getSubscriptionId() {
        final List<Long> result = new ArrayList<>(10);
        final Object value = this.getModel().getValue(SUBSCRIPTIONID);
        Optional.ofNullable(value).ifPresent(collection -> ((DynamicObjectCollection) collection).forEach(obj -> {
            final DynamicObject sub = obj.getDynamicObject("fbasedataid");
            result.add(sub.getLong("id"));
        }));
        return result;
    }
}

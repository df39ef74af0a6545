/*
 * Drives the event-rule edit form through a simulated form view and checks what a save writes,
 * refuses or clears. Each test starts from one seeded subscription and one failure-rate rule,
 * opens that rule by primary key, changes fields through the view, and reads the stored record
 * back. Saves are judged on four outcomes: the generated explain text, the modify date, the rule
 * cache entry, and whether the form closes. The last test covers the parameter dialog, which shows
 * rates as percentages and writes them back as JSON fractions.
 */
package kd.bos.bec.rule.formplugin;

import static kd.bos.bec.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.engine.cache.EvtCacheHelper;
import kd.bos.bec.util.PluginUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class EvtRegulationPluginTest {
    /**
     * Primary key of the seeded rule; open() and stored() both use it, so every test edits and
     * reloads this one record.
     */
    private long ruleId;
    private long subId;


    /**
     * Clears the entity store and the view registry before seeding so records and forms from an
     * earlier test cannot leak in; the rule starts with baseCount 10 and failureRate 0.35 and no
     * explain text.
     */
    @BeforeEach
    void seed() {
        EntityStore.clear();
        FormView.reset();
        subId = (Long) save("evt_subscription", "number", "S01").getPkValue();
        ruleId = (Long) save("evt_regulation", "number", "R01", "name", new LocaleString("失败率过高"),
            "triggertime", "1", "scene", "failureRate", "errorlevel", "1", "dealoption", "suspendSub",
            "param", "{\"baseCount\":10,\"failureRate\":0.35}").getPkValue();
    }

    /**
     * Opens with a bill parameter carrying the primary key, so the form edits the existing rule
     * rather than creating a new one (compare the plain parameter used further down).
     */
    private FormView open() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("evt_regulation");
        parameter.setPkId(ruleId);
        return FormView.open(parameter);
    }

    /**
     * Loads from the store on each call, so assertions see only what a save persisted, not what
     * sits in the form model.
     */
    private DynamicObject stored() {
        return BusinessDataServiceHelper.loadSingle(ruleId, "evt_regulation");
    }

    @Test
    void savingAnEditedRuleWritesItsExplainClearsTheRuleCacheAndCloses() {
        // Puts an entry in the rule cache so the save's effect on it can be observed.
        PluginUtil.getDisCache().put(EvtCacheHelper.RULEOVERTIMES, "cached");
        FormView form = open();
        form.invokeOperation("save");
        // Traced from the seed: baseCount 10 becomes the count, failureRate 0.35 becomes 35%, and
        // suspendSub adds the suspend clause after the record clause.
        assertEquals("订阅执行次数达到10次且失败率达到35%时，将订阅记录到异常订阅列表并暂停订阅。", stored().getString("explain"));
        assertNotNull(stored().getDate("modifyDate"));
        assertFalse(PluginUtil.getDisCache().contains(EvtCacheHelper.RULEOVERTIMES));
        assertTrue(form.isClosed());

        form = open();
        // A second edit switches to the overtime scene; recordSub drops the suspend clause,
        // overtimeRate 1.0 reads as 100% and overtimeDuration 3000 as milliseconds.
        form.input("scene", "overtime");
        form.input("dealoption", "recordSub");
        form.input("param", "{\"baseCount\":5,\"overtimeRate\":1.0,\"overtimeDuration\":3000}");
        form.invokeOperation("save");
        assertEquals("订阅执行次数达到5次且耗时超过3000毫秒的执行占比达到100%时，将订阅记录到异常订阅列表。",
            stored().getString("explain"));
        assertTrue(form.isClosed());
    }

    @Test
    void faultyParametersRefuseTheSaveWithTheirTip() {
        String rate = "失败率过高规则参数集中failureRate必须为0-1之间小数点后不超过两位的小数。";
        String count = "参数集中的baseCount必须为大于0的正整数。";
        // Each row is scene, param text and expected tip: 1.01 is above 1 and 0.355 has three
        // decimals, so both fail the rate rule; baseCount 0 or -1 fails the count rule;
        // overtimeRate 0 and overtimeDuration 0 are refused too.
        String[][] cases = {
            {"failureRate", "", "失败率过高规则参数集不能为空。"},
            {"failureRate", "{bad", "无法解析参数集，参数集必须为JSON格式。"},
            {"failureRate", "{\"baseCount\":10}", "失败率过高规则参数集中failureRate、baseCount不能为空。"},
            {"failureRate", "{\"baseCount\":10,\"failureRate\":1.01}", rate},
            {"failureRate", "{\"baseCount\":10,\"failureRate\":0.355}", rate},
            {"failureRate", "{\"baseCount\":0,\"failureRate\":0.35}", count},
            {"overtime", "", "执行超时规则参数集不能为空。"},
            {"overtime", "{\"baseCount\":10,\"overtimeRate\":0.5}", "执行超时规则参数集中overtimeDuration、overtimeRate和baseCount不能为空。"},
            {"overtime", "{\"baseCount\":10,\"overtimeRate\":0.5,\"overtimeDuration\":0}", "执行超时规则参数集中overtimeDuration必须为大于0的正整数。"},
            {"overtime", "{\"baseCount\":10,\"overtimeRate\":0,\"overtimeDuration\":10}", "执行超时规则参数集中overtimeRate必须为0-1之间小数点后不超过两位的小数。"},
            {"overtime", "{\"baseCount\":-1,\"overtimeRate\":0.5,\"overtimeDuration\":10}", count}};
        for (String[] c : cases) {
            // A fresh view for every case, so a refused input from the previous row cannot carry
            // over.
            FormView form = open();
            form.input("scene", c[0]);
            form.input("param", c[1]);
            form.invokeOperation("save");
            // Exactly one tip per refused save; the param text is the assertion message so a
            // failure names its row.
            assertEquals(List.of("tip: " + c[2]), form.notifications(), c[1]);
            assertFalse(form.isClosed());
            // A refused save writes nothing, so the explain text stays at the seed's null.
            assertNull(stored().getString("explain"));
        }
    }

    @Test
    void emptyFieldNewRuleAndRepeatedShieldSubscriptionRefuseTheSave() {
        FormView form = open();
        // Blanking a required field is refused with the required-field tip.
        form.input("errorlevel", "");
        form.invokeOperation("save");
        assertEquals(List.of("tip: 请录入必录字段。"), form.notifications());

        form = open();
        // Two shield rows pointing at the same subscription are refused with the duplicate tip,
        // and nothing is stored.
        form.getModel().batchCreateNewEntryRow("shieldsubs", 2);
        form.input("subscriptionid", subId, 0);
        form.input("subscriptionid", subId, 1);
        form.invokeOperation("save");
        assertEquals(List.of("tip: 屏蔽规则的订阅列表有重复数据，请重新选择或删除重复数据。"), form.notifications());
        assertNull(stored().getString("explain"));

        form = open();
        // A single shield row left empty counts as a missing required field.
        form.getModel().batchCreateNewEntryRow("shieldsubs", 1);
        form.invokeOperation("save");
        assertEquals(List.of("tip: 请录入必录字段。"), form.notifications());

        // A plain show parameter without a primary key opens a new rule; the plugin only allows
        // editing, so the save is refused and the store still holds one rule.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("evt_regulation");
        form = FormView.open(parameter);
        for (String[] field : new String[][] {{"number", "R02"}, {"name", "新规则"}, {"triggertime", "1"},
            {"scene", "failureRate"}, {"errorlevel", "1"}, {"dealoption", "suspendSub"},
            {"param", "{\"baseCount\":10,\"failureRate\":0.35}"}}) {
            form.input(field[0], field[1]);
        }
        form.invokeOperation("save");
        assertEquals(List.of("tip: 事件中心执行规则仅支持修改。"), form.notifications());
        assertEquals(1, QueryServiceHelper.query("evt_regulation", "id", null).size());
    }

    @Test
    void aSaveTheServerRefusesKeepsTheFormAndTheRuleCache() {
        // A second rule already holds R02, so renaming the seeded rule to R02 is refused on the
        // server side rather than by the form.
        save("evt_regulation", "number", "R02");
        PluginUtil.getDisCache().put(EvtCacheHelper.RULEOVERTIMES, "cached");
        FormView form = open();
        form.input("number", "R02");
        form.invokeOperation("save");
        assertEquals(List.of("error: 编码“R02”已存在。"), form.notifications());
        assertFalse(form.isClosed());
        // When the server refuses the save, the form stays open and the cache entry is kept; only
        // the successful save above removes it.
        assertTrue(PluginUtil.getDisCache().contains(EvtCacheHelper.RULEOVERTIMES));
    }

    @Test
    void paramOpensTheDialogWithTheRuleParametersAndStoresItsReturnAsJson() {
        FormView form = open();
        form.click("param");
        // The parameter dialog is the first form the rule form showed; its page id finds the child
        // view.
        FormView dialog = (FormView) form.getView(form.shownForms().get(0).getPageId());
        assertEquals(10, dialog.getModel().getValue("basecount"));
        // The stored 0.35 is shown as 35, and the overtime rate field is hidden for the
        // failure-rate scene.
        assertEquals(35, dialog.getModel().getValue("failurerate"));
        assertFalse(dialog.isVisible("overtimerate"));

        // Entering 50 and confirming stores 0.5 as a decimal; baseCount 10 is carried over
        // unchanged.
        dialog.input("failurerate", 50);
        dialog.click("btnok");
        assertEquals(Map.of("baseCount", 10, "failureRate", new BigDecimal("0.5")),
            SerializationUtils.fromJsonString((String) form.getModel().getValue("param"), Map.class));
    }
}

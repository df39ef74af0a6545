/*
 * Drives the subscription form through its whole life. Choosing an event and a service names the
 * subscription and embeds the service's own page in flexpanelap6. The tests also fill the
 * condition, notice, executor and split dialogs, and they save, copy and reopen subscriptions and
 * test an HTTP trigger against the loopback server. Save reads the embedded page of the chosen
 * service into serviceconfig and refuses with that page's tip when its values are incomplete.
 * Before each test the store, the workflow database route and the open views are reset and the
 * same data is saved again, so the pks in the static fields are valid only within one test.
 */
package kd.bos.bec.subscription.formplugin;

import static kd.bos.bec.TestData.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bec.Loopback;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class BusinessSubscriptionModelPluginTest extends Loopback {
    /**
     * Maps each service number to the pk saved for it in the current test; seed refills it before
     * every test.
     */
    static final Map<String, Object> SERVICES = new HashMap<>();
    /**
     * An execute-plugin config whose value is itself a class JSON string, escaped once more for
     * the outer JSON.
     */
    static final String PLUGIN = "{\"type\":\"class\",\"value\":\"{\\\"appid\\\":\\\"bec\\\",\\\"class\\\":\\\"kd.x.P\\\"}\"}";
    /**
     * Pks of the four events saved by seed: a cosmic event with an entity, a custom one, a message
     * event and a cosmic one without an entity.
     */
    static Object cosmic, custom, message, gone;

    /**
     * Only event E1 passes operation parameters on, which is what makes the parameters fields
     * visible under it.
     */
    static Object event(String number, String name, String type, String entity) {
        return save("evt_event", "number", number, "numberview", number, "name", name, "type", type, "entity", entity,
            "passoperparam", "E1".equals(number)).getPkValue();
    }

    static Object subscription(String service, String config, Object... values) {
        // Puts number S1, the cosmic event, the service pk and the config first, then the caller's
        // key/value pairs; with two extra pairs the array has 12 slots.
        Object[] all = new Object[values.length + 8];
        System.arraycopy(new Object[] {"number", "S1", "event", cosmic, "service", SERVICES.get(service), "serviceconfig", config}, 0, all, 0, 8);
        System.arraycopy(values, 0, all, 8, values.length);
        return save("evt_subscription", all).getPkValue();
    }

    @BeforeEach
    void seed() {
        EntityStore.clear();
        DB.reset(DBRoute.workflow);
        FormView.reset();
        // The target reply has data.code 0, matching successcode 0 in the HTTP configs below, and
        // the token reply holds T1 at data.token.
        replies.put("/token", "{\"data\":{\"token\":\"T1\"}}");
        replies.put("/target", "{\"data\":{\"code\":0}}");
        save("bos_entityobject", "id", "tst_order", "number", "tst_order", "modeltype", "BillFormModel");
        save("bos_devportal_bizapp", "id", "becid", "number", "bec");
        cosmic = event("E1", "订单保存", "cosmic", "tst_order");
        custom = event("C1", "付款", "custom", null);
        message = event("wf.AfterCreateMessageEvent", "消息", "custom", null);
        gone = event("E2", "旧实体", "cosmic", null);
        // Each entry is service:form:name. For example, sendMsg:evt_automsg:发消息 saves form
        // metadata evt_automsg and a service numbered sendMsg whose config names that form.
        for (String s : new String[] {"sendMsg:evt_automsg:发消息", "executeOperation:evt_executeoperation:执行操作",
            "executePlugin:evt_executeplugin:执行插件", "microService:evt_microservice:微服务", "triggerHttpService:evt_triggerhttp:HTTP",
            "other:evt_otherpage:其他"}) {
            String[] f = s.split(":");
            save("bos_formmeta", "id", f[1], "number", f[1]);
            SERVICES.put(f[0], save("evt_service", "number", f[0], "name", f[2], "config", f[1]).getPkValue());
        }
    }

    static FormView open(Object pk, Map<String, Object> params) {
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("evt_subscription");
        // A null pk opens a new subscription.
        p.setPkId(pk);
        p.getCustomParams().putAll(params);
        return FormView.open(p);
    }

    static FormView choose(Object event, String service) {
        FormView v = open(null, Map.of());
        // The event goes in first because the service step depends on it, as the tests where it is
        // missing show.
        v.input("event", event);
        v.input("service", SERVICES.get(service));
        return v;
    }

    /** The service page embedded in flexpanelap6. */
    static FormView page(FormView v) {
        // The embedded page's id is kept in the page cache under inContainerPageId.
        return (FormView) v.getView(v.getPageCache().get("inContainerPageId"));
    }

    static List<Object> values(FormView v, String... keys) {
        List<Object> values = new ArrayList<>();
        for (String key : keys) {
            Object value = v.getModel().getValue(key);
            // Base data becomes its pk and anything else becomes its string, so a Boolean true
            // compares as "true".
            values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value == null ? null : value.toString());
        }
        return values;
    }

    static List<Object> services(FormView v) {
        // Reads the filter the service F7 applies and runs it against the saved services, which
        // gives the numbers the field would offer.
        QFilter f7 = v.f7("service").getListFilterParameter().getFilter();
        return QueryServiceHelper.query("evt_service", "number", new QFilter[] {f7}).stream().map(o -> o.get("number")).collect(Collectors.toList());
    }

    static DynamicObject stored(String number) {
        // Returns null when no subscription has that number, which the refusal tests rely on.
        return QueryServiceHelper.queryOne("evt_subscription", "id,serviceconfig,notifytext,errornotify", new QFilter[] {new QFilter("number", "=", number)});
    }

    static JSONObject config(String number) {
        return JSON.parseObject(stored(number).getString("serviceconfig"));
    }

    @Test
    void choosingEventAndServiceNamesTheSubscriptionAndEmbedsTheServicePage() {
        FormView v = open(null, Map.of());
        // Until an event is chosen, the service field has no F7 to filter.
        assertNull(v.f7("service"));
        v.input("event", message);
        // The filter depends on the event: the message event leaves out sendMsg, and neither list
        // includes triggerHttpService.
        assertEquals(List.of("executeOperation", "executePlugin", "microService", "other"), services(v));
        v.input("event", cosmic);
        assertEquals(List.of("sendMsg", "executeOperation", "executePlugin", "microService", "other"), services(v));
        v.input("service", SERVICES.get("sendMsg"));
        // The number is event number.service number and the name is event name.service name, for
        // example E1.sendMsg and 订单保存.发消息.
        assertEquals(List.of("E1", "E1.sendMsg", "订单保存.发消息"), values(v, "eventnumber", "number", "name"));
        FormShowParameter shown = page(v).getFormShowParameter();
        // The embedded page gets the event number, type and entity, an empty config for a new
        // subscription, and the pass flag of event E1.
        assertEquals(Map.of("eventnumber", "E1", "InContainer", "true", "entityNumber", "tst_order", "type", "cosmic", "config", "",
            "entity", "tst_order", "passoperparam", true), shown.getCustomParams());
        assertEquals(List.of("evt_automsg", ShowType.InContainer, "flexpanelap6"),
            List.of(shown.getFormId(), shown.getOpenStyle().getShowType(), shown.getOpenStyle().getTargetKey()));
        assertFalse(v.isVisible("flexpanelap5") || v.isVisible("serviceconfig") || v.isVisible("connect"));
        // Changing the event renames the subscription and reopens the page with the new event's
        // type.
        v.input("event", custom);
        assertEquals(List.of("C1", "C1.sendMsg", "付款.发消息"), values(v, "eventnumber", "number", "name"));
        assertEquals("custom", page(v).getFormShowParameter().getCustomParam("type"));

        Map<String, String> pages = Map.of("executeOperation", "evt_executeoperation", "executePlugin", "evt_in_executeplugin",
            "microService", "evt_microservice", "triggerHttpService", "evt_triggerhttp");
        pages.forEach((service, form) -> {
            v.input("service", SERVICES.get(service));
            assertEquals(form, page(v).getFormShowParameter().getFormId());
            // Connect is shown only for the HTTP trigger service.
            assertEquals("triggerHttpService".equals(service), v.isVisible("connect"));
        });
        v.input("service", SERVICES.get("other"));
        // The other service has no embedded page; its config is edited in a modal dialog through
        // serviceconfig instead.
        assertTrue(v.isVisible("serviceconfig") && v.isVisible("flexpanelap5"));
        assertFalse(v.isVisible("flexpanelap6"));
        v.click("serviceconfig");
        FormShowParameter dialog = v.shownForms().get(v.shownForms().size() - 1);
        assertEquals(List.of("evt_otherpage", ShowType.Modal, "C1"), List.of(dialog.getFormId(), dialog.getOpenStyle().getShowType(),
            dialog.getCustomParam("eventnumber")));
        v.closeShown("evt_otherpage", new JSONObject(Map.of("a", 1)));
        // The returned JSON object is stored as its JSON string.
        assertEquals("{\"a\":1}", v.getModel().getValue("serviceconfig"));
        assertEquals(List.of("tip: 请先选取事件。"), v.notifications());
    }

    @Test
    void cosmicEventWithoutEntityIsToldToBeDeleted() {
        FormView v = choose(gone, "sendMsg");
        v.input("service", SERVICES.get("other"));
        v.click("serviceconfig");
        // With the event's entity gone, no service page is embedded, and the serviceconfig click
        // opens no dialog.
        assertNull(v.getPageCache().get("inContainerPageId"));
        assertEquals(List.of(), v.shownForms());
        assertEquals(List.of("tip: 实体已不存在，请删除订阅。", "tip: 实体已不存在，请删除订阅。"), v.notifications());
    }

    @Test
    void serviceWithoutEventLeavesNoLoadingIndicator() {
        FormView cleared = choose(cosmic, "sendMsg");
        // Clearing the event after a service page was loaded, and picking a service before any
        // event, must both end with no loading indicator.
        cleared.input("event", null);
        FormView noEvent = open(null, Map.of());
        noEvent.input("service", SERVICES.get("executePlugin"));
        assertEquals(List.of(false, false), List.of(cleared.isLoading(), noEvent.isLoading()));
    }

    @Test
    void conditionNoticeExecutorAndSplitDialogsFillTheirFields() {
        FormView none = open(null, Map.of());
        // Every dialog field needs an event first, so each of the five clicks gives the same tip
        // and opens nothing.
        for (String key : List.of("condition", "notifytext", "executor", "eventsplitconfig", "serviceconfig")) {
            none.click(key);
        }
        assertEquals(5, none.notifications().stream().filter("tip: 请先选中要订阅的事件。"::equals).count());
        assertEquals(List.of(), none.shownForms());

        FormView v = choose(cosmic, "other");
        v.click("condition");
        FormShowParameter rule = v.shownForms().get(0);
        assertEquals(List.of("wf_conditionrule_update", "tst_order", "E1"), List.of(rule.getFormId(), rule.getCustomParam("entityNumber"),
            rule.getCustomParam("eventnumber")));
        v.closeShown("wf_conditionrule_update", Map.of("expression", "amount > 1"));
        // The condition keeps the expression text, and realcondition keeps the whole returned map
        // as JSON.
        assertEquals(List.of("amount > 1", "{\"expression\":\"amount > 1\"}"), values(v, "condition", "realcondition"));

        v.click("notifytext");
        // The notice dialog is opened as a real view, so its own fields and OK can be driven.
        FormView notice = (FormView) v.getView(v.shownForms().get(1).getPageId());
        assertEquals("evt_automsg", notice.getFormShowParameter().getFormId());
        notice.input("content", "{\"content\":\"失败了\"}");
        notice.input("receiver", "张三");
        notice.click("btnok");
        // The receiver becomes the shown notify text, while the full dialog data goes into
        // errornotify.
        assertEquals("张三", v.getModel().getValue("notifytext"));
        assertEquals("{\"content\":\"失败了\"}", JSON.parseObject((String) v.getModel().getValue("errornotify")).get("content"));

        v.click("executor");
        v.closeShown("evt_participantplugin", new JSONObject(Map.of("receiver", "经办人", "receivervalue", "[1]")));
        assertEquals(List.of("经办人", "[1]"), values(v, "executor", "executorvalue"));

        v.input("ifsplitevent", true);
        // Turning split on sets strategy 1 and a default config that splits by bill id with no
        // size.
        assertEquals(List.of("1", "{\"splittype\":\"billid\",\"splitsize\":\"\"}"), values(v, "executionstrategy", "eventsplitconfig"));
        assertTrue(v.isVisible("eventsplitconfig"));
        v.input("ifmergeevent", true);
        // Turning merge on sets strategy 2 and turns split off; turning merge off again leaves the
        // strategy empty.
        assertEquals(List.of("2", "false"), values(v, "executionstrategy", "ifsplitevent"));
        v.input("ifmergeevent", false);
        assertEquals("", v.getModel().getValue("executionstrategy"));
        v.click("eventsplitconfig");
        v.closeShown("evt_splitconfig", "{\"splittype\":\"billid\",\"splitsize\":\"10\"}");
        assertEquals("{\"splittype\":\"billid\",\"splitsize\":\"10\"}", v.getModel().getValue("eventsplitconfig"));
        // The forms are listed in the order the dialogs were opened.
        assertEquals(List.of("wf_conditionrule_update", "evt_automsg", "evt_participantplugin", "evt_splitconfig"),
            v.shownForms().stream().map(FormShowParameter::getFormId).collect(Collectors.toList()));
    }

    /** The operation page that the execute-operation page holds under subPageId, with submit chosen. */
    static void operation(FormView v, String target) {
        // The execute-operation page keeps its type page's id under subPageId in its own page
        // cache.
        FormView nested = (FormView) page(v).getView(page(v).getPageCache().get("subPageId"));
        if (target != null) {
            nested.input("targetentity", target);
        }
        nested.click("operationname");
        // Closing the operation dialog with submit fills both operation and operationname.
        nested.closeShown("wf_formoperation", Map.of("name", "提交", "number", "submit"));
    }

    @Test
    void saveReadsTheEmbeddedPageOfEachService() {
        FormView msg = choose(cosmic, "sendMsg");
        page(msg).input("content", "{\"content\":\"请处理\"}");
        page(msg).input("receiver", "张三");
        msg.invokeOperation("save");
        // The send-message config also stores the unset flags and link fields with their defaults.
        assertEquals(Map.of("receiver", "张三", "content", "{\"content\":\"请处理\"}", "batch", false, "signalemail", false,
            "receivervalue", "", "url", "", "urlvalue", ""), config("E1.sendMsg"));

        FormView op = choose(custom, "executeOperation");
        operation(op, "tst_order");
        op.invokeOperation("save");
        // A custom event stores the chosen target entity and optype custom.
        assertEquals(Map.of("targetentity", "tst_order", "operation", "submit", "operationname", "提交", "filtergridap", "{\"filterRow\":[]}",
            "optype", "custom", "operateparamsconf", ""), config("C1.executeOperation"));

        FormView cosmicOp = choose(cosmic, "executeOperation");
        operation(cosmicOp, null);
        cosmicOp.invokeOperation("save");
        // A cosmic event stores its own entity as evententity, with entity range currententity and
        // the matching relation text.
        assertEquals(Map.of("optype", "cosmic", "entityrange", "currententity", "evententity", "tst_order", "operation", "submit",
            "operationname", "提交", "relationdesc", "执行当前实体的操作。", "filtergridap", "{\"filterRow\":[]}",
            "operateparamsconf", ""), config("E1.executeOperation"));

        FormView plugin = choose(cosmic, "executePlugin");
        page(plugin).input("class", "kd.x.P");
        page(plugin).input("app", "becid");
        plugin.invokeOperation("save");
        JSONObject stored = config("E1.executePlugin");
        assertEquals(List.of("class", "kd.x.P", "bec"), List.of(stored.get("type"), stored.get("class"), stored.get("appid")));
        // The plugin class and app number are copied to the top level next to type, and value
        // holds the page's class JSON.
        assertEquals(Map.of("class", "kd.x.P", "appid", "bec", "operateparamsconf", ""), JSON.parseObject(stored.getString("value")));

        FormView micro = choose(cosmic, "microService");
        FormView page = page(micro);
        Map.of("methodname", "run", "servicename", "IOrderService", "appid", "becid", "cloudnumber", "bos", "appnumber", "bec").forEach(page::input);
        page.getModel().createNewEntryRow("params");
        Map.of("name", "id", "val", "${billno}", "type", "string", "must", true, "entity", "tst_order").forEach((k, value) -> page.input(k, value, 0));
        micro.invokeOperation("save");
        // The app pk becid is stored as its number bec, cloudnumber is stored as cloud, and the
        // boolean must is stored as the string 'true'.
        assertEquals(JSON.parse("{cloud:'bos',appid:'bec',servicename:'IOrderService',methodname:'run',params:[{name:'id',val:'${billno}',"
            + "type:'string',must:'true',entity:'tst_order'}]}"), config("E1.microService"));

        FormView http = choose(cosmic, "triggerHttpService");
        page(http).input("requesttype", "POST");
        page(http).input("url", "http://127.0.0.1/x");
        page(http).input("authtype", "noAuth");
        page(http).getModel().createNewEntryRow("head");
        page(http).input("headkey", "h", 0);
        page(http).input("headvalue", "${a}", 0);
        http.invokeOperation("save");
        // headvalue ${a} is an expression, so its test value stays empty; fields never set are
        // left out of the config.
        assertEquals(JSON.parse("{requesttype:'POST',url:'http://127.0.0.1/x',authtype:'noAuth',head:[{headkey:'h',headvalue:'${a}',headtestvalue:''}]}"),
            config("E1.triggerHttpService"));
        // One subscription for each of the six service pages saved above.
        assertEquals(6, QueryServiceHelper.query("evt_subscription", "id", null).size());
    }

    @Test
    void saveIsRefusedWithThePagesTipsWhenItsValuesAreMissing() {
        // Each view lacks one value, and the tips list below follows this order with one tip per
        // view.
        List<FormView> views = new ArrayList<>(List.of(choose(cosmic, "sendMsg"), choose(custom, "executeOperation"),
            choose(cosmic, "executeOperation"), choose(cosmic, "executePlugin"), choose(cosmic, "microService"), choose(cosmic, "triggerHttpService")));
        FormView link = choose(cosmic, "sendMsg");
        page(link).input("content", "{\"content\":\"请处理\"}");
        // A url given together with content and receiver gives the link tip.
        page(link).input("url", "订单");
        page(link).input("receiver", "张三");
        FormView receiver = choose(cosmic, "sendMsg");
        page(receiver).input("content", "{\"content\":\"请处理\"}");
        FormView token = choose(cosmic, "triggerHttpService");
        page(token).input("requesttype", "GET");
        page(token).input("url", "http://127.0.0.1/x");
        // Auth type auth with no token key, position or config.
        page(token).input("authtype", "auth");
        views.addAll(List.of(link, receiver, token));
        List<String> tips = new ArrayList<>();
        for (FormView v : views) {
            v.invokeOperation("save");
            tips.addAll(v.notifications());
        }
        assertEquals(List.of("tip: 消息内容不能为空", "tip: 请先选择执行操作的实体。", "tip: 请选择“执行操作”。", "tip: 请按要求填写插件类。",
            "tip: 请按要求填写“方法名”。", "tip: 请填写请求方式或URL。", "tip: 只有填写消息标题单据链接才能生效。", "tip: 请按要求填写“消息接收人”。",
            "tip: 请按要求填写“令牌标识”、“令牌追加位置”或“授权配置”。"), tips);
        // None of the saves succeeded.
        assertNull(QueryServiceHelper.queryOne("evt_subscription", "id", null));
    }

    @Test
    void saveRefusesBadOrUsedNumbersAndMessageServicesAndCutsLongNotices() {
        save("evt_subscription", "number", "E1.used");
        FormView v = choose(cosmic, "other");
        // 1bad starts with a digit and E1-x has a hyphen, the third number is 81 characters long,
        // and E1.used already exists; only E1.ok is saved.
        for (String number : new String[] {"1bad", "E1-x", "E" + "1".repeat(80), "E1.used", "E1.ok"}) {
            v.input("number", number);
            v.input("notifytext", "x".repeat(120));
            v.invokeOperation("save");
        }
        FormView msg = choose(message, "sendMsg");
        page(msg).input("content", "{\"content\":\"请处理\"}");
        page(msg).input("receiver", "张三");
        msg.invokeOperation("save");
        String format = "tip: “编码”请使用字母、数字、下划线或点的组合方式，且必须以字母开头。";
        assertEquals(List.of(format, format, "tip: 订阅编码长度不能超过80个字符。", "tip: 您输入的编码已存在，请重新输入。"), v.notifications());
        assertEquals(List.of("tip: 不支持消息事件和发送消息服务的绑定，请重新设置。"), msg.notifications());
        // The 120-character notice is kept as its first 97 characters plus "……".
        assertEquals("x".repeat(97) + "……", stored("E1.ok").getString("notifytext"));
        // These are the pre-saved E1.used and the new E1.ok.
        assertEquals(2, QueryServiceHelper.query("evt_subscription", "id", null).size());

        FormView again = choose(cosmic, "other");
        again.input("number", "E1.other2");
        again.invokeOperation("save");
        // A second subscription of the other service for the same event asks first and saves
        // nothing before an answer.
        assertEquals(List.of("confirm: 当前所选事件已存在相同服务的订阅，是否继续保存？"), again.notifications());
        assertNull(stored("E1.other2"));
        // Answering No keeps it unsaved; answering Yes then saves it.
        again.answer("existSubscriptionConfirm", MessageBoxResult.No);
        assertNull(stored("E1.other2"));
        again.answer("existSubscriptionConfirm", MessageBoxResult.Yes);
        assertNotNull(stored("E1.other2"));
    }

    @Test
    void copyTakesTheSubscriptionWithTheNextCopyNumber() {
        // Extra fields beyond the standard first eight, all of which the copy must carry over.
        Object pk = subscription("executePlugin", PLUGIN, "condition", "a > 1", "realcondition", "{\"expression\":\"a > 1\"}", "executor", "经办人",
            "executorvalue", "[1]", "notifytext", "张三", "errornotify", "{\"receiver\":\"张三\"}", "isconcurrent", true);
        Map<String, Object> copy = Map.of("type", "copy", "pkid", pk);
        FormView v = open(null, copy);
        // Copying appends _copy to the source number S1 and takes every other field unchanged.
        assertEquals(List.of("S1_copy", cosmic, SERVICES.get("executePlugin"), PLUGIN, "a > 1", "{\"expression\":\"a > 1\"}", "经办人", "[1]",
            "张三", "{\"receiver\":\"张三\"}", "true"), values(v, "number", "event", "service", "serviceconfig", "condition", "realcondition",
            "executor", "executorvalue", "notifytext", "errornotify", "isconcurrent"));
        assertEquals("kd.x.P", page(v).getModel().getValue("class"));

        // Neither number is S1_copy or S1_copy followed only by digits, and the numbers reached
        // below show that they do not shift the count.
        save("evt_subscription", "number", "S1_copy_copy");
        save("evt_subscription", "number", "S1_copy7x");
        for (String number : new String[] {"S1_copy", "S1_copy1"}) {
            v.invokeOperation("save");
            // The copy has the same event and service as S1, so each save asks first and is
            // confirmed.
            v.answer("existSubscriptionConfirm", MessageBoxResult.Yes);
            assertNotNull(stored(number));
            v = open(null, copy);
        }
        // With S1_copy and S1_copy1 stored, the next copy is numbered S1_copy2.
        assertEquals("S1_copy2", v.getModel().getValue("number"));
    }

    @Test
    void pluginClassWithoutAppShowsAgainWhenTheSubscriptionReopens() {
        FormView plugin = choose(cosmic, "executePlugin");
        page(plugin).input("class", "kd.x.P");
        plugin.invokeOperation("save");
        // Reopens by the stored pk rather than through choose, so the page values come from
        // serviceconfig.
        FormView v = open(stored("E1.executePlugin").get("id"), Map.of());
        assertEquals(List.of("kd.x.P", ""), values(page(v), "class", "appid"));
    }

    @Test
    void storedSubscriptionShowsItsServicePageAndPresetOnesCloseWithoutAsking() {
        FormView v = open(subscription("executePlugin", PLUGIN, "executionstrategy", "1"), Map.of());
        assertEquals(List.of("evt_in_executeplugin", "kd.x.P"), List.of(page(v).getFormShowParameter().getFormId(), page(v).getModel().getValue("class")));
        // Strategy 1 from the store sets the split check and shows the split config.
        assertEquals(List.of(true, true, true), List.of(v.isVisible("btnsave"), v.getModel().getValue("ifsplitevent"), v.isVisible("eventsplitconfig")));
        // Switching the service on a stored subscription renames it too.
        v.input("service", SERVICES.get("microService"));
        assertEquals(List.of("E1.microService", "订单保存.微服务"), values(v, "number", "name"));
        v.close();
        // The edited subscription does not close at once.
        assertFalse(v.isClosed());

        FormView preset = open(subscription("other", "{\"a\":1}", "number", "S2", "ispreinsdata", true, "ismodified", true), Map.of());
        // Preset modified data hides save, and the form closes without a prompt even after an
        // edit.
        assertFalse(preset.isVisible("btnsave"));
        preset.input("condition", "a > 2");
        preset.close();
        assertTrue(preset.isClosed());
        assertEquals(List.of(), preset.notifications());
    }

    /** The request that many from the end, as "method uri h tk body". */
    static String sent(int fromEnd) {
        // Missing headers print as null and an empty body leaves a trailing space; sent(1) is the
        // last request.
        Req r = requests.get(requests.size() - fromEnd);
        return r.method() + " " + r.uri() + " " + r.headers().getFirst("h") + " " + r.headers().getFirst("tk") + " " + r.body();
    }

    /**
     * A relative token url, which http() rewrites to the loopback url.
     */
    static final String CUSTOM = "{tokenurl:'/token',tokenpath:'data.token'}";

    /** A stored subscription of the HTTP trigger for the target, with one head, body and url row. */
    static FormView http(String type, String auth, String authConfig, String position, String statePath) {
        // A stored config with one head, body and url row; each "/token" in the auth config is
        // replaced with the server's url.
        return open(subscription("triggerHttpService", "{requesttype:'" + type + "',url:'" + url("/target") + "',authtype:'" + auth
            + "',tokenkey:'tk',tokenposition:'" + position + "',authcconfig:\"" + authConfig.replace("/token", url("/token")) + "\",statepath:'"
            + statePath + "',successcode:'0',head:[{headkey:'h',headvalue:'${a}',headtestvalue:'hv'}],body:[{bodykey:'b',bodyvalue:'2',"
            + "bodytestvalue:'2'}],urlentry:[{urlkey:'q',urlvalue:'1',urltestvalue:'1'}]}"), Map.of());
    }

    @Test
    void connectTestsTheEmbeddedHttpTriggerWithItsToken() {
        FormView get = http("GET", "auth", "{tokenurl:'/token',clientid:'id',clientsecret:'sec',certification:'client_credentials',"
            + "tokenpath:'data.token',extparams:[{key:'scope',value:'d@f*g:dA==',testvalue:'d@f*g:dA=='}]}", "head", "data.code");
        assertTrue(get.isVisible("connect"));
        get.invokeOperation("connect");
        assertEquals(List.of("success: 测试成功，返回结果为“{\"data\":{\"code\":0}}”。"), get.notifications());
        // The token request precedes the target call, so it is second from the end.
        assertEquals(JSON.parse("{grant_type:'client_credentials',client_id:'id',client_secret:'sec',scope:'t'}"),
            JSON.parse(requests.get(requests.size() - 2).body()));
        // For GET, the body row b=2 goes into the query after q=1, and the token goes in header
        // tk.
        assertEquals("GET /target?q=1&b=2 hv T1 ", sent(1));

        FormView post = http("POST", "custom", CUSTOM, "body", "data.code");
        post.invokeOperation("connect");
        // The custom token request has no headers and an empty JSON body; the POST target gets the
        // body row and the token as JSON.
        assertEquals(List.of("POST /token null null {}", "POST /target?q=1 hv null {\"b\":\"2\",\"tk\":\"T1\"}"), List.of(sent(2), sent(1)));
        page(post).input("tokenposition", "url");
        post.invokeOperation("connect");
        // With position url, the token moves from the body to the query.
        assertEquals("POST /target?q=1&tk=T1 hv null {\"b\":\"2\"}", sent(1));
        assertEquals(2, post.notifications().stream().filter(n -> n.startsWith("success: 测试成功")).count());
    }

    @Test
    void connectReportsMissingServiceTokenAndUnexpectedReplies() {
        // The other service has nothing to connect to, so it gives a tip instead of sending a
        // request.
        FormView none = choose(cosmic, "other");
        FormView other = http("POST", "custom", CUSTOM, "head", "data.code");
        page(other).input("successcode", "200");
        List<FormView> views = List.of(none, other, http("POST", "custom", CUSTOM, "head", "code.x"), http("POST", "custom", CUSTOM, "head", ""));
        views.forEach(v -> v.invokeOperation("connect"));
        // This is set after the four views above have connected, so only the later view sees the
        // empty target reply.
        replies.put("/target", "");
        FormView empty = http("POST", "custom", CUSTOM, "head", "data.code");
        empty.invokeOperation("connect");
        replies.put("/token", "{\"x\":1}");
        // A bad token reply and then an empty one, on the same view, add their own tips after the
        // empty-target error.
        empty.invokeOperation("connect");
        replies.put("/token", "");
        empty.invokeOperation("connect");
        assertEquals(List.of("tip: 请先选中要执行的服务。", "error: 调用http失败，返回状态错误，返回结果为“{\"data\":{\"code\":0}}”。",
            "error: 调用http失败，返回状态错误，返回结果为空。", "tip: 没有定义结果描述，返回结果：{\"data\":{\"code\":0}}。"),
            views.stream().flatMap(v -> v.notifications().stream()).collect(Collectors.toList()));
        assertEquals(List.of("error: 调用http后返回结果为空，不能拿到状态路径。", "error: 测试失败，错误信息：“按照令牌路径获取不到令牌，请检查授权配置，返回结果：“{\"x\":1}”。”。",
            "error: 令牌获取失败，返回结果为空，请检查授权配置。"), empty.notifications());
    }
}

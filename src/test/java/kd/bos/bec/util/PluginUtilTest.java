package kd.bos.bec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bec.TestData;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.QueryServiceHelper;

class PluginUtilTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        DB.reset(DBRoute.workflow);
        FormView.reset();
    }

    /**
     * Returns the new row's pk, so that tests can point one row at another (a subscription's
     * service) or select list rows by id.
     */
    private static Object save(String entity, Object... fieldValues) {
        return TestData.save(entity, fieldValues).getPkValue();
    }

    @Test
    void blankViewNumbersTakeTheEventNumber() {
        // E1 has no view number at all and E2 only a blank one. After the repair, both should show
        // their own number, while E3 keeps V3.
        Object e1 = save("evt_event", "number", "E1");
        save("evt_event", "number", "E2", "numberview", " ");
        save("evt_event", "number", "E3", "numberview", "V3");
        PluginUtil.eventNumberViewRepair();
        // Ordering the query by number keeps the compared list in the fixed order E1, E2, E3.
        assertEquals(List.of("E1", "E2", "V3"), QueryServiceHelper.query("evt_event", "numberview", null, "number").stream()
            .map(o -> o.get("numberview")).collect(Collectors.toList()));
        // Reopening E1 as a form checks that the repaired value is also what the form model loads,
        // not only what a query returns.
        BaseShowParameter form = new BaseShowParameter();
        form.setFormId("evt_event");
        form.setPkId(e1);
        assertEquals("E1", FormView.open(form).getModel().getValue("numberview"));
    }

    @Test
    void deleteCacheRemovesTheSubscriptionsOfTheServicesEvents() {
        Object[] services = {save("evt_service", "number", "s10"), save("evt_service", "number", "s20"), save("evt_service", "number", "s30")};
        // Each row is {index into services, event number}. EV1 is subscribed twice on s10, so the
        // same event comes up twice for one service.
        Object[][] rows = {{0, "EV1"}, {0, "EV1"}, {1, "EV2"}, {2, "EV3"}};
        for (Object[] row : rows) {
            save("evt_subscription", "service", services[(Integer) row[0]], "eventnumber", row[1]);
        }
        // This is the same region that getDisCache returns (see the next test), which is where
        // deleteCache removes keys.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow", null);
        for (String event : new String[] {"EV1", "EV2", "EV3"}) {
            cache.put("bec_subscription_" + event, "subs");
        }

        // Deleting for s10 and s20 covers EV1 and EV2. EV3's key stays because its only
        // subscription is on s30.
        assertTrue(PluginUtil.deleteCache(List.of(services[0], services[1])));
        assertFalse(cache.contains("bec_subscription_EV1"));
        assertFalse(cache.contains("bec_subscription_EV2"));
        assertTrue(cache.contains("bec_subscription_EV3"));

        // An empty list and null both report success and remove nothing; EV3's key is still there
        // afterwards.
        assertTrue(PluginUtil.deleteCache(List.of()));
        assertTrue(PluginUtil.deleteCache(null));
        assertTrue(cache.contains("bec_subscription_EV3"));
    }

    @Test
    void disCacheIsTheWorkflowRegionMadeOnce() {
        DistributeSessionlessCache cache = PluginUtil.getDisCache();
        // Two calls give one instance, and it is the factory's "workflow" region.
        assertSame(cache, PluginUtil.getDisCache());
        assertSame(cache, CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow", null));
    }

    @Test
    void buildUrlInfoBuildsTheMessageUrl() {
        // Sets the base address of the built URL. The system property stays set for the rest of
        // the JVM.
        System.setProperty("mc.url", "http://127.0.0.1:8080/ierp");
        Map<String, Object> url = new LinkedHashMap<>(Map.of("formId", "evt_subscription", "mob_formId", "evt_m", "src", "mail", "a", "b"));
        // Expected: mob_formId comes out as mobFormId, pkId=42 follows it, the extra key a=b is
        // kept, and src ends as wf in place of mail.
        assertEquals("http://127.0.0.1:8080/ierp?formId=evt_subscription&mobFormId=evt_m&pkId=42&a=b&src=wf",
            PluginUtil.buildUrlInfo(url, "42"));
        // A blank pk leaves pkId out of the URL; everything else is built as before.
        assertEquals("http://127.0.0.1:8080/ierp?formId=evt_subscription&mobFormId=evt_m&a=b&src=wf",
            PluginUtil.buildUrlInfo(url, " "));

        // A map without formId gives null. A pk that is not a number throws NumberFormatException,
        // so the pk is parsed as a number.
        assertNull(PluginUtil.buildUrlInfo(new LinkedHashMap<>(Map.of("a", "b")), "42"));
        assertThrows(NumberFormatException.class, () -> PluginUtil.buildUrlInfo(url, "abc"));
    }

    @Test
    void mobileFormKeyComesFromTheDesignMetadata() {
        // A MobMeta entry nested in the bill's metadata names the mobile form; here it is
        // evt_submob.
        save("bos_formmeta", "id", "evt_subscription", "number", "evt_subscription", "data_xml",
            "<FormMetadata><Items><BillFormAp><MobMeta><FormMetadata><Key>evt_submob</Key></FormMetadata></MobMeta></BillFormAp></Items></FormMetadata>");
        // Without MobMeta, and for evt_service, whose XML is never closed, the expected key is the
        // form number plus "_mob".
        save("bos_formmeta", "id", "evt_event", "number", "evt_event", "data_xml",
            "<FormMetadata><Items><BillFormAp/></Items></FormMetadata>");
        save("bos_formmeta", "id", "evt_service", "number", "evt_service", "data_xml", "<FormMetadata>");

        assertEquals("evt_submob", PluginUtil.getMobEntityNumber("evt_subscription"));
        assertEquals("evt_event_mob", PluginUtil.getMobEntityNumber("evt_event"));
        assertEquals("evt_service_mob", PluginUtil.getMobEntityNumber("evt_service"));
    }

    @Test
    void listDeleteButtonFollowsTheSelectedRecords() {
        // preset has both flags set, own has only ismodified, and unmodified has neither.
        Object preset = save("evt_subscription", "number", "s1", "ispreinsdata", true, "ismodified", true);
        Object own = save("evt_subscription", "number", "s2", "ismodified", true);
        Object unmodified = save("evt_subscription", "number", "s3");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("evt_subscription");
        ListView list = (ListView) FormView.open(parameter);
        // The handler passes the current selection to judgePreinsData. The assertions below expect
        // each list.select call to reach it and to set the delete button.
        AbstractListPlugin plugin = new AbstractListPlugin() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                PluginUtil.judgePreinsData(getSelectedRows(), this, "evt_subscription");
            }
        };
        plugin.setView(list);
        list.plugins().add(plugin);

        // Cases in order: preset together with own disables delete; an empty selection enables it;
        // the unmodified row alone disables it; an id with no stored row disables it; own alone
        // enables it.
        list.select(preset, own);
        assertFalse(list.isEnabled("bardelete"));
        list.select();
        assertTrue(list.isEnabled("bardelete"));
        list.select(unmodified);
        assertFalse(list.isEnabled("bardelete"));
        list.select(999L);
        assertFalse(list.isEnabled("bardelete"));
        list.select(own);
        assertTrue(list.isEnabled("bardelete"));
    }

    @Test
    void presetAndPassOperParamRules() {
        // For the pk overload, only the row with both ispreinsdata and ismodified set gives true;
        // either flag alone gives false.
        Object both = save("evt_subscription", "ispreinsdata", true, "ismodified", true);
        Object preset = save("evt_subscription", "ispreinsdata", true);
        Object modified = save("evt_subscription", "ismodified", true);
        assertTrue(PluginUtil.judgePreinsData("evt_subscription", both));
        assertFalse(PluginUtil.judgePreinsData("evt_subscription", preset));
        assertFalse(PluginUtil.judgePreinsData("evt_subscription", modified));

        // An event with passoperparam set gives true. One without it, or a number with no stored
        // event (ev_none), gives false.
        save("evt_event", "number", "ev_pass", "passoperparam", true);
        save("evt_event", "number", "ev_keep");
        assertTrue(PluginUtil.judgePassoperparam("ev_pass"));
        assertFalse(PluginUtil.judgePassoperparam("ev_keep"));
        assertFalse(PluginUtil.judgePassoperparam("ev_none"));
    }

    @Test
    void messageTextRules() {
        // handleData returns the zh_CN text. With no zh_CN entry, or with null input, it gives an
        // empty string.
        JSONObject both = JSONObject.parseObject("{\"zh_CN\":\"标题\",\"en_US\":\"Title\"}");
        assertEquals("标题", PluginUtil.handleData(both));
        assertEquals("", PluginUtil.handleData(JSONObject.parseObject("{\"en_US\":\"Title\"}")));
        assertEquals("", PluginUtil.handleData(null));

        // When emailTitle and emailContent are present, the result keeps only those two keys,
        // emailTitle reduced to its zh_CN text. title is dropped.
        JSONObject email = JSONObject.parseObject("{\"emailTitle\":{\"zh_CN\":\"主题\"},\"emailContent\":\"正文\",\"title\":\"t\"}");
        assertEquals(Map.of("emailTitle", "主题", "emailContent", "正文"), JSONObject.parseObject(PluginUtil.spliceData(email)));
        // Without the email keys, content gives its zh_CN text. title, whose only text is en_US,
        // does not appear.
        JSONObject plain = JSONObject.parseObject("{\"title\":{\"en_US\":\"T\"},\"content\":{\"zh_CN\":\"内容\"}}");
        assertEquals(Map.of("content", "内容"), JSONObject.parseObject(PluginUtil.spliceData(plain)));

        // Only a JSON object counts: an array, plain text and a blank string all give false.
        assertTrue(PluginUtil.isJSONObject("{\"a\":1}"));
        assertFalse(PluginUtil.isJSONObject("[1]"));
        assertFalse(PluginUtil.isJSONObject("abc"));
        assertFalse(PluginUtil.isJSONObject(" "));
    }

    @Test
    void ipAndPlaceholderRules() {
        // The first and last octets are kept and the middle two become "*". A value that is not a
        // dotted IP, or null, gives an empty string.
        assertEquals("192.*.*.25", PluginUtil.desensitizeIP("192.168.10.25"));
        assertEquals("", PluginUtil.desensitizeIP("localhost"));
        assertEquals("", PluginUtil.desensitizeIP(null));
        // Each placeholder has a leading space and they are joined by commas, so 3 gives " ?, ?,
        // ?". A count of 0 gives an empty string.
        assertEquals(" ?, ?, ?", PluginUtil.getQuestionMarkList(3));
        assertEquals("", PluginUtil.getQuestionMarkList(0));
    }

    /**
     * Builds "field >= start AND field <= end", with both dates parsed in the JVM's default time
     * zone.
     */
    private static QFilter range(String field, String start, String end) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return new QFilter(field, ">=", format.parse(start)).and(new QFilter(field, "<=", format.parse(end)));
    }

    @Test
    void checkAllowsThreeMonthsAndFourDays() throws Exception {
        // Three months and four days after 2024-01-01 is exactly 2024-04-05 00:00:00 and passes.
        // One second later is over the limit.
        QFilter within = range("createdate", "2024-01-01 00:00:00", "2024-04-05 00:00:00");
        QFilter beyond = range("createdate", "2024-01-01 00:00:00", "2024-04-05 00:00:01");
        // With no filters, null or empty, the check passes.
        assertTrue(PluginUtil.check(null, "createdate"));
        assertTrue(PluginUtil.check(List.of(), "createdate"));
        assertTrue(PluginUtil.check(List.of(within), "createdate"));
        // One over-long range among the filters makes the whole check fail.
        assertFalse(PluginUtil.check(List.of(within, beyond), "createdate"));
        // A year-long range passes here because it is on modifydate, not on the field being
        // checked.
        assertTrue(PluginUtil.check(List.of(range("modifydate", "2024-01-01 00:00:00", "2025-01-01 00:00:00")), "createdate"));
        // A lone ">=" bound whose value is a string does not stop the following in-range filter
        // from passing.
        assertTrue(PluginUtil.check(List.of(new QFilter("createdate", ">=", "2020-01-01 00:00:00"), within), "createdate"));
        QFilter unreadable = new QFilter("createdate", ">=", "x").and(new QFilter("createdate", "<=", "y"));
        // Put first, a range whose values are not dates makes the check pass even though beyond
        // follows. Compare the within-then-beyond case above, which fails.
        assertTrue(PluginUtil.check(List.of(unreadable, beyond), "createdate"));
    }
}

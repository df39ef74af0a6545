package kd.bos.bec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class PluginUtilTest {

    @BeforeEach
    void reset() {
        EntityStore.clear();
        DB.reset(DBRoute.workflow);
        FormView.reset();
    }

    private static Object save(String entity, Object... fieldValues) {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object.getPkValue();
    }

    private static List<String> views() {
        List<String> views = new ArrayList<>();
        DB.query(DBRoute.workflow, "select fnumberview from t_evt_event order by fnumber", null, rs -> {
            while (rs.next()) {
                views.add(rs.getString(1));
            }
            return null;
        });
        return views;
    }

    @Test
    void blankViewNumbersTakeTheEventNumber() {
        for (String[] row : new String[][] {{"E1", ""}, {"E2", " "}, {"E3", "V3"}, {"E4", null}}) {
            DB.execute(DBRoute.workflow, "insert into t_evt_event values (?, ?)", row);
        }
        PluginUtil.eventNumberViewRepair();
        assertEquals(Arrays.asList("E1", "E2", "V3", null), views());

        DB.execute(DBRoute.workflow, "update t_evt_event set fnumberview = 'X' where fnumber = 'E1'");
        PluginUtil.eventNumberViewRepair();
        assertEquals(Arrays.asList("X", "E2", "V3", null), views());
    }

    @Test
    void deleteCacheRemovesTheSubscriptionsOfTheServicesEvents() {
        Object[][] rows = {{1L, 10L, "EV1"}, {2L, 10L, "EV1"}, {3L, 20L, "EV2"}, {4L, 30L, "EV3"}};
        for (Object[] row : rows) {
            DB.execute(DBRoute.workflow, "insert into t_evt_subscription (fid, fservice, feventnumber) values (?, ?, ?)", row);
        }
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow", null);
        for (String event : new String[] {"EV1", "EV2", "EV3"}) {
            cache.put("bec_subscription_" + event, "subs");
        }

        assertTrue(PluginUtil.deleteCache(List.of(10L, 20L)));
        assertFalse(cache.contains("bec_subscription_EV1"));
        assertFalse(cache.contains("bec_subscription_EV2"));
        assertTrue(cache.contains("bec_subscription_EV3"));

        assertTrue(PluginUtil.deleteCache(List.of()));
        assertTrue(PluginUtil.deleteCache(null));
        assertTrue(cache.contains("bec_subscription_EV3"));
    }

    @Test
    void disCacheIsTheWorkflowRegionMadeOnce() {
        DistributeSessionlessCache cache = PluginUtil.getDisCache();
        assertSame(cache, PluginUtil.getDisCache());
        assertSame(cache, CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow", null));
    }

    @Test
    void buildUrlInfoBuildsTheMessageUrl() {
        System.setProperty("mc.url", "http://127.0.0.1:8080/ierp");
        Map<String, Object> url = new LinkedHashMap<>(Map.of("formId", "evt_subscription", "mob_formId", "evt_m", "src", "mail", "a", "b"));
        assertEquals("http://127.0.0.1:8080/ierp?formId=evt_subscription&mobFormId=evt_m&pkId=42&a=b&src=wf",
            PluginUtil.buildUrlInfo(url, "42"));
        assertEquals("http://127.0.0.1:8080/ierp?formId=evt_subscription&mobFormId=evt_m&a=b&src=wf",
            PluginUtil.buildUrlInfo(url, " "));

        assertNull(PluginUtil.buildUrlInfo(new LinkedHashMap<>(Map.of("a", "b")), "42"));
        assertThrows(NumberFormatException.class, () -> PluginUtil.buildUrlInfo(url, "abc"));
    }

    @Test
    void mobileFormKeyComesFromTheDesignMetadata() {
        save("bos_formmeta", "id", "evt_subscription", "number", "evt_subscription", "data_xml",
            "<FormMetadata><Items><BillFormAp><MobMeta><FormMetadata><Key>evt_submob</Key></FormMetadata></MobMeta></BillFormAp></Items></FormMetadata>");
        save("bos_formmeta", "id", "evt_event", "number", "evt_event", "data_xml",
            "<FormMetadata><Items><BillFormAp/></Items></FormMetadata>");
        save("bos_formmeta", "id", "evt_service", "number", "evt_service", "data_xml", "<FormMetadata>");

        assertEquals("evt_submob", PluginUtil.getMobEntityNumber("evt_subscription"));
        assertEquals("evt_event_mob", PluginUtil.getMobEntityNumber("evt_event"));
        assertEquals("evt_service_mob", PluginUtil.getMobEntityNumber("evt_service"));
    }

    @Test
    void listDeleteButtonFollowsTheSelectedRecords() {
        Object preset = save("evt_subscription", "number", "s1", "ispreinsdata", true, "ismodified", true);
        Object own = save("evt_subscription", "number", "s2", "ismodified", true);
        Object unmodified = save("evt_subscription", "number", "s3");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("evt_subscription");
        ListView list = (ListView) FormView.open(parameter);
        AbstractListPlugin plugin = new AbstractListPlugin() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                PluginUtil.judgePreinsData(getSelectedRows(), this, "evt_subscription");
            }
        };
        plugin.setView(list);
        list.plugins().add(plugin);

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
        Object both = save("evt_subscription", "ispreinsdata", true, "ismodified", true);
        Object preset = save("evt_subscription", "ispreinsdata", true);
        Object modified = save("evt_subscription", "ismodified", true);
        assertTrue(PluginUtil.judgePreinsData("evt_subscription", both));
        assertFalse(PluginUtil.judgePreinsData("evt_subscription", preset));
        assertFalse(PluginUtil.judgePreinsData("evt_subscription", modified));

        save("evt_event", "number", "ev_pass", "passoperparam", true);
        save("evt_event", "number", "ev_keep");
        assertTrue(PluginUtil.judgePassoperparam("ev_pass"));
        assertFalse(PluginUtil.judgePassoperparam("ev_keep"));
        assertFalse(PluginUtil.judgePassoperparam("ev_none"));
    }

    @Test
    void messageTextRules() {
        JSONObject both = JSONObject.parseObject("{\"zh_CN\":\"标题\",\"en_US\":\"Title\"}");
        assertEquals("标题", PluginUtil.handleData(both));
        assertEquals("", PluginUtil.handleData(JSONObject.parseObject("{\"en_US\":\"Title\"}")));
        assertEquals("", PluginUtil.handleData(null));

        JSONObject email = JSONObject.parseObject("{\"emailTitle\":{\"zh_CN\":\"主题\"},\"emailContent\":\"正文\",\"title\":\"t\"}");
        assertEquals(Map.of("emailTitle", "主题", "emailContent", "正文"), JSONObject.parseObject(PluginUtil.spliceData(email)));
        JSONObject plain = JSONObject.parseObject("{\"title\":{\"en_US\":\"T\"},\"content\":{\"zh_CN\":\"内容\"}}");
        assertEquals(Map.of("content", "内容"), JSONObject.parseObject(PluginUtil.spliceData(plain)));

        assertTrue(PluginUtil.isJSONObject("{\"a\":1}"));
        assertFalse(PluginUtil.isJSONObject("[1]"));
        assertFalse(PluginUtil.isJSONObject("abc"));
        assertFalse(PluginUtil.isJSONObject(" "));
    }

    @Test
    void ipAndPlaceholderRules() {
        assertEquals("192.*.*.25", PluginUtil.desensitizeIP("192.168.10.25"));
        assertEquals("", PluginUtil.desensitizeIP("localhost"));
        assertEquals("", PluginUtil.desensitizeIP(null));
        assertEquals(" ?, ?, ?", PluginUtil.getQuestionMarkList(3));
        assertEquals("", PluginUtil.getQuestionMarkList(0));
    }

    private static QFilter range(String field, String start, String end) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return new QFilter(field, ">=", format.parse(start)).and(new QFilter(field, "<=", format.parse(end)));
    }

    @Test
    void checkAllowsThreeMonthsAndFourDays() throws Exception {
        QFilter within = range("createdate", "2024-01-01 00:00:00", "2024-04-05 00:00:00");
        QFilter beyond = range("createdate", "2024-01-01 00:00:00", "2024-04-05 00:00:01");
        assertTrue(PluginUtil.check(null, "createdate"));
        assertTrue(PluginUtil.check(List.of(), "createdate"));
        assertTrue(PluginUtil.check(List.of(within), "createdate"));
        assertFalse(PluginUtil.check(List.of(within, beyond), "createdate"));
        assertTrue(PluginUtil.check(List.of(range("modifydate", "2024-01-01 00:00:00", "2025-01-01 00:00:00")), "createdate"));
        assertTrue(PluginUtil.check(List.of(new QFilter("createdate", ">=", "2020-01-01 00:00:00"), within), "createdate"));
        QFilter unreadable = new QFilter("createdate", ">=", "x").and(new QFilter("createdate", "<=", "y"));
        assertTrue(PluginUtil.check(List.of(unreadable, beyond), "createdate"));
    }
}

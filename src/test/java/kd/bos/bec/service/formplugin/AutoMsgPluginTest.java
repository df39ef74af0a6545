package kd.bos.bec.service.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AutoMsgPluginTest {

    @BeforeEach
    void channels() {
        EntityStore.clear();
        FormView.reset();
        channel("sms", "短信", true);
        channel("sysnotice", "系统通知", true);
        channel("email", "邮件", true);
        channel("wechat", "微信", false);
    }

    private static void channel(String number, String name, boolean enable) {
        DynamicObject channel = new DynamicObject(EntityMetadataCache.getDataEntityType("msg_channel"));
        channel.set("number", number);
        channel.set("name", new LocaleString(name));
        channel.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[] {channel});
    }

    /** The page as the subscription embeds it (externalInterface) or opens it for the failure notice. */
    private static FormView open(String config, String actionId, String type) {
        BaseShowParameter subscription = new BaseShowParameter();
        subscription.setFormId("evt_subscription");
        FormView parent = FormView.open(subscription);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("evt_automsg");
        parameter.setCustomParam("config", config);
        parameter.setCustomParam("type", type);
        parameter.setCustomParam("InContainer", String.valueOf("externalInterface".equals(actionId)));
        parameter.setCloseCallBack(new CloseCallBack("evt_automsg", actionId));
        parent.showForm(parameter);
        return (FormView) parent.getView(parameter.getPageId());
    }

    @Test
    void storedConfigShowsWithItsEnabledChannels() {
        FormView page = open("{\"title\":\"到期\",\"content\":\"请处理\",\"notifytype\":\"sms,email,wechat\",\"receiver\":\"张三\","
            + "\"receivervalue\":\"[1]\",\"url\":\"订单\",\"urlvalue\":\"{\\\"formId\\\":\\\"tst_order\\\"}\",\"batch\":true}",
            "externalInterface", "cosmic");

        List<ComboItem> items = ((ComboEdit) page.getControl("notifytype")).getComboItems();
        assertEquals(List.of("sms", "email"), items.stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals("短信", items.get(0).getCaption().getLocaleValue());
        assertEquals(",sms,email,", page.getModel().getValue("notifytype"));
        assertEquals(Map.of("title", "到期", "content", "请处理"), JSON.parseObject((String) page.getModel().getValue("content")));
        assertEquals(page.getModel().getValue("content"), page.getModel().getValue("sv_content"));
        assertEquals("张三", page.getModel().getValue("receiver"));
        assertEquals("订单", page.getModel().getValue("url"));
        assertEquals("{\"formId\":\"tst_order\"}", page.getModel().getValue("urlvalue"));
        assertEquals(true, page.getModel().getValue("batch"));
        assertTrue(page.isVisible("signalemail"));
        assertFalse(page.isVisible("operatepanel"));
        assertTrue(page.isVisible("flexpanelap"));

        FormView notice = open("{\"content\":\"失败了\",\"notifytype\":\"sms\"}", "notifyCloseCallBack", "cosmic");
        assertFalse(notice.isVisible("flexpanelap"));
        assertTrue(notice.isVisible("operatepanel"));
        assertFalse(notice.isVisible("signalemail"));
        assertEquals("{\"content\":\"失败了\"}", notice.getModel().getValue("sv_content"));
    }

    @Test
    void contentReceiverAndLinkDialogsFillTheirFields() {
        FormView page = open(null, "externalInterface", "custom");
        page.input("notifytype", ",sms,");
        page.click("sv_content");
        FormShowParameter shown = page.shownForms().get(0);
        assertEquals("wf_msgcontent", shown.getFormId());
        assertEquals("MSG", shown.getCustomParam("FROM"));
        page.closeShown("wf_msgcontent", Map.of("title", "到期", "content", "请处理"));
        assertEquals(Map.of("title", "到期", "content", "请处理"), JSON.parseObject((String) page.getModel().getValue("content")));
        assertEquals(Map.of("title", "到期", "content", "请处理"), JSON.parseObject((String) page.getModel().getValue("sv_content")));

        page.input("notifytype", ",email,");
        assertNull(page.getModel().getValue("content"));
        page.click("sv_content");
        assertEquals("wf_emailcontent", page.shownForms().get(1).getFormId());

        page.click("receiver");
        assertEquals("evt_participantplugin", page.shownForms().get(2).getFormId());
        page.closeShown("evt_participantplugin", new JSONObject(Map.of("receiver", "张三", "receivervalue", "[1]")));
        assertEquals("张三", page.getModel().getValue("receiver"));
        assertEquals("[1]", page.getModel().getValue("receivervalue"));

        page.click("url");
        assertEquals("evt_billlink_config", page.shownForms().get(3).getFormId());
        page.closeShown("evt_billlink_config", new JSONObject(Map.of("link", "订单", "json", Map.of("formId", "tst_order"))));
        assertEquals("订单", page.getModel().getValue("url"));
        assertEquals("{\"formId\":\"tst_order\"}", page.getModel().getValue("urlvalue"));
        assertEquals(List.of(), page.notifications());
    }

    @Test
    void okReturnsTheSettingsAndCloses() {
        FormView page = open("{\"content\":{\"content\":\"请处理\"},\"notifytype\":\"sms\",\"receiver\":\"张三\",\"receivervalue\":\"[1]\","
            + "\"batch\":true,\"signalemail\":true}", "externalInterface", "cosmic");
        page.click("btnok");

        Map<String, Object> expected = new HashMap<>(Map.of("receiver", "张三", "receivervalue", "[1]",
            "content", "{\"content\":\"请处理\"}", "batch", true, "signalemail", false, "notifytype", ",sms,"));
        expected.put("url", null);
        expected.put("urlvalue", null);
        assertEquals(expected, page.returnedData());
        assertTrue(page.isClosed());
    }

    @Test
    void emptyContentUnlinkedBillUrlAndMissingEventEntityGiveTips() {
        FormView cosmic = open(null, "externalInterface", "cosmic");
        cosmic.click("sv_content");
        assertEquals(List.of("tip: 请先选中事件实体。"), ((FormView) cosmic.getParentView()).notifications());
        assertEquals(List.of(), cosmic.shownForms());

        FormView page = open(null, "externalInterface", "custom");
        page.click("sv_content");
        page.closeShown("wf_msgcontent", Map.of());
        page.click("btnok");
        page.click("receiver");
        page.closeShown("wf_msgcontent", Map.of("content", "查看{billformUrl}"));
        page.click("btnok");

        assertEquals(List.of("tip: 消息内容不能为空", "tip: 消息内容不能为空",
            "tip: 需要配置单据链接参数，“消息内容”中的单据链接{billformUrl}才会生效。"), page.notifications());
        assertEquals(1, page.shownForms().size());
        assertNull(page.returnedData());
        assertFalse(page.isClosed());
    }
}

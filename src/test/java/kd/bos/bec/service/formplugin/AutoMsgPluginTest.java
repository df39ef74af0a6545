/*
 * Exercises the automatic message page both as a subscription embeds it and as the failure-notice
 * dialog. Each test seeds four message channels, one of them disabled, then opens the page as a
 * child of a subscription form with a stored config, a type and a close-callback action. The tests
 * follow how stored config fills the channel list, the content text and its shown summary, how the
 * content, receiver and link dialogs write back into fields, and what OK returns or refuses.
 */
package kd.bos.bec.service.formplugin;

import static org.junit.jupiter.api.Assertions.*;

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
    /**
     * The title and content pair expected back whenever content is read as JSON.
     */
    private static final Map<String, Object> MSG = Map.of("title", "到期", "content", "请处理");

    @BeforeEach
    void channels() {
        EntityStore.clear();
        FormView.reset();
        // Four channels are saved and every one except wechat is enabled, so the page can be
        // checked for dropping the disabled one.
        for (String channel : new String[] {"sms", "sysnotice", "email", "wechat"}) {
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType("msg_channel"));
            object.set("number", channel);
            object.set("name", new LocaleString(channel));
            object.set("enable", !"wechat".equals(channel));
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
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
        // InContainer is true only for the externalInterface action; the same action id goes into
        // the close callback, and the two actions lay the page out differently.
        parameter.setCustomParam("InContainer", String.valueOf("externalInterface".equals(actionId)));
        parameter.setCloseCallBack(new CloseCallBack("evt_automsg", actionId));
        parent.showForm(parameter);
        // The child is looked up by the page id the parent registered when showing it.
        return (FormView) parent.getView(parameter.getPageId());
    }

    /**
     * Parses a field's JSON text, so comparisons do not depend on key order.
     */
    private static Object json(FormView page, String key) {
        return JSON.parseObject((String) page.getModel().getValue(key));
    }

    @Test
    void storedConfigShowsWithItsEnabledChannels() {
        FormView page = open("{\"title\":\"到期\",\"content\":\"请处理\",\"notifytype\":\"sms,email,wechat\",\"receiver\":\"张三\","
            + "\"url\":\"订单\",\"urlvalue\":\"{}\",\"batch\":true}", "externalInterface", "cosmic");
        // Only sms and email are offered: the disabled wechat channel is dropped, and sysnotice is
        // not offered either although it is enabled.
        assertEquals(List.of("sms", "email"), ((ComboEdit) page.getControl("notifytype")).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        // The stored list loses wechat and is held with leading and trailing commas.
        assertEquals(",sms,email,", page.getModel().getValue("notifytype"));
        assertEquals(MSG, json(page, "content"));
        assertEquals(MSG, json(page, "sv_content"));
        assertEquals(List.of("张三", "订单", "{}", true), List.of(page.getModel().getValue("receiver"),
            page.getModel().getValue("url"), page.getModel().getValue("urlvalue"), page.getModel().getValue("batch")));
        assertTrue(page.isVisible("signalemail") && page.isVisible("flexpanelap"));
        assertFalse(page.isVisible("operatepanel"));

        // Opened for the failure notice: the embedded-only panels are hidden, the operate panel
        // shows, and with no title the summary holds only the content.
        FormView notice = open("{\"content\":\"失败了\",\"notifytype\":\"sms\"}", "notifyCloseCallBack", "cosmic");
        assertFalse(notice.isVisible("flexpanelap") || notice.isVisible("signalemail"));
        assertTrue(notice.isVisible("operatepanel"));
        assertEquals(Map.of("content", "失败了"), json(notice, "sv_content"));
    }

    @Test
    void contentReceiverAndLinkDialogsFillTheirFields() {
        FormView page = open(null, "externalInterface", "custom");
        // A custom page with no stored config; picking sms makes the content click open the
        // general message editor.
        page.input("notifytype", ",sms,");
        page.click("sv_content");
        page.closeShown("wf_msgcontent", MSG);
        assertEquals(MSG, json(page, "content"));
        assertEquals(MSG, json(page, "sv_content"));
        // Switching to email clears the content, and the next click opens the email content
        // editor, as the shown-form list confirms.
        page.input("notifytype", ",email,");
        assertEquals("", page.getModel().getValue("content"));
        page.click("sv_content");

        page.click("receiver");
        // The receiver dialog returns both the display name and its value text.
        page.closeShown("evt_participantplugin", new JSONObject(Map.of("receiver", "张三", "receivervalue", "[1]")));
        assertEquals("[1]", page.getModel().getValue("receivervalue"));
        page.click("url");
        // The link dialog's json map is stored in urlvalue as JSON text.
        page.closeShown("evt_billlink_config", new JSONObject(Map.of("link", "订单", "json", Map.of("formId", "tst_order"))));
        assertEquals("订单", page.getModel().getValue("url"));
        assertEquals("{\"formId\":\"tst_order\"}", page.getModel().getValue("urlvalue"));
        assertEquals(List.of("wf_msgcontent", "wf_emailcontent", "evt_participantplugin", "evt_billlink_config"),
            page.shownForms().stream().map(FormShowParameter::getFormId).collect(Collectors.toList()));
        assertEquals(List.of(), page.notifications());
    }

    @Test
    void missingTitleOrContentIsLeftOutOfTheShownText() {
        // Content stored as a nested object with no title gives a summary holding only the content
        // key.
        FormView page = open("{\"content\":{\"content\":\"请处理\"}}", "externalInterface", "custom");
        assertEquals(Map.of("content", "请处理"), json(page, "sv_content"));
        page.click("sv_content");
        // Closing the editor with an empty map leaves an empty summary.
        page.closeShown("wf_msgcontent", Map.of());
        assertEquals(Map.of(), json(page, "sv_content"));
    }

    @Test
    void okWithoutContentOrAfterAChannelClearedItReturnsEmptyContent() {
        FormView page = open(null, "externalInterface", "custom");
        // OK on a page whose content was never set returns empty content.
        page.click("btnok");
        assertEquals("", ((Map<?, ?>) page.returnedData()).get("content"));

        page = open(null, "externalInterface", "custom");
        page.input("notifytype", ",sms,");
        page.click("sv_content");
        page.closeShown("wf_msgcontent", MSG);
        // Switching channel clears content set for sms, and OK then returns empty content, closes
        // and raises no tip.
        page.input("notifytype", ",email,");
        page.click("btnok");
        assertEquals(List.of("", true), List.of(((Map<?, ?>) page.returnedData()).get("content"), page.isClosed()));
        assertEquals(List.of(), page.notifications());
    }

    @Test
    void okReturnsTheSettingsAndCloses() {
        FormView page = open("{\"content\":{\"content\":\"请处理\"},\"notifytype\":\"sms\",\"receiver\":\"张三\",\"batch\":true,"
            + "\"signalemail\":true}", "externalInterface", "cosmic");
        page.click("btnok");
        // The stored signalemail true comes back false with only sms chosen, the channel list
        // comes back comma-wrapped, and fields missing from the config come back as empty strings.
        Map<String, Object> expected = new HashMap<>(Map.of("receiver", "张三", "content", "{\"content\":\"请处理\"}",
            "batch", true, "signalemail", false, "notifytype", ",sms,"));
        expected.put("receivervalue", "");
        expected.put("url", "");
        expected.put("urlvalue", "");
        assertEquals(expected, page.returnedData());
        assertTrue(page.isClosed());
    }

    @Test
    void emptyContentUnlinkedBillUrlAndMissingEventEntityGiveTips() {
        // A cosmic page whose parent subscription has no event entity raises its tip on the parent
        // view.
        FormView cosmic = open(null, "externalInterface", "cosmic");
        cosmic.click("sv_content");
        assertEquals(List.of("tip: 请先选中事件实体。"), ((FormView) cosmic.getParentView()).notifications());

        FormView page = open(null, "externalInterface", "custom");
        page.click("sv_content");
        // The editor closed with nothing makes OK give the empty-content tip.
        page.closeShown("wf_msgcontent", Map.of());
        page.click("btnok");
        // Clicking receiver while content is still empty gives the same tip and opens no dialog,
        // which the single shown form confirms.
        page.click("receiver");
        // Content that uses the bill link placeholder while no link is set makes OK refuse with
        // the link tip and keep the page open.
        page.closeShown("wf_msgcontent", Map.of("content", "查看{billformUrl}"));
        page.click("btnok");
        assertEquals(List.of("tip: 消息内容不能为空", "tip: 消息内容不能为空",
            "tip: 需要配置单据链接参数，“消息内容”中的单据链接{billformUrl}才会生效。"), page.notifications());
        assertEquals(1, page.shownForms().size());
        assertFalse(page.isClosed());
    }
}

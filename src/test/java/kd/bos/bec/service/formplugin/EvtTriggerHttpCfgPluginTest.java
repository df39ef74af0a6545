/*
 * Checks the HTTP trigger config page. It covers how a stored config fills the fields and entry
 * rows, how the auth type drives the auth fields and dialogs, how value expressions and test
 * values are edited, and when OK returns the config. Every page is opened through Http.page, so it
 * sits inside a subscription view with event number E1; these tests send no requests.
 */
package kd.bos.bec.service.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EvtTriggerHttpCfgPluginTest {
    /**
     * Row 1 of head holds the expression ${a.b} with a separate test value t2, while the other
     * rows repeat their plain value as the test value.
     */
    static final String CONFIG = "{requesttype:'POST',url:'http://127.0.0.1:1/t',authtype:'auth',authcconfig:\"{tokenurl:'u'}\","
        + "tokenkey:'tk',tokenposition:'head',statepath:'data.code',successcode:'0',"
        + "head:[{headkey:'h1',headvalue:'v1',headtestvalue:'v1'},{headkey:'h2',headvalue:'${a.b}',headtestvalue:'t2'}],"
        + "body:[{bodykey:'b',bodyvalue:'x',bodytestvalue:'x'}],urlentry:[{urlkey:'q',urlvalue:'y',urltestvalue:'y'}]}";

    @Test
    void storedConfigIsShownAndAuthFieldsFollowTheAuthType() {
        FormView page = Http.page(CONFIG);
        IDataModel m = page.getModel();
        assertEquals(List.of("POST", "http://127.0.0.1:1/t", "auth", "{tokenurl:'u'}", "tk", "head", "data.code", "0"),
            Stream.of("requesttype", "url", "authtype", "authcconfig", "tokenkey", "tokenposition", "statepath", "successcode")
                .map(m::getValue).toList());
        // Entry values are read by row index, so row 1 is the second head row.
        assertEquals(List.of("h2", "${a.b}", "t2", "x", "y"), List.of(m.getValue("headkey", 1), m.getValue("headvalue", 1),
            m.getValue("headtestvalue", 1), m.getValue("bodyvalue", 0), m.getValue("urltestvalue", 0)));
        assertTrue(page.isVisible("authcconfig"));

        // noAuth hides the token key, token position and auth config fields and clears the stored
        // auth config; custom shows them again.
        page.input("authtype", "noAuth");
        assertFalse(page.isVisible("authcconfig") || page.isVisible("tokenkey") || page.isVisible("tokenposition"));
        assertEquals("", m.getValue("authcconfig"));
        page.input("authtype", "custom");
        assertTrue(page.isVisible("authcconfig") && page.isVisible("tokenkey") && page.isVisible("tokenposition"));
        // A page opened with noAuth already hides the token key, not only after the auth type is
        // changed.
        assertFalse(Http.page("{authtype:'noAuth'}").isVisible("tokenkey"));
    }

    @Test
    void valueClickEditsTheRowsExpressionAndPlainValuesBecomeTestValues() {
        FormView page = Http.page(CONFIG);
        // The cell click selects row 1 first, and the field click then edits that row.
        page.cellClick("head", "headvalue", 1);
        page.click("headvalue");
        FormShowParameter editor = page.shownForms().get(0);
        // The editor gets the expression with its ${ } wrapper removed, plus the page's event
        // number.
        assertEquals(List.of("wf_valueexpression", "a.b", "E1"), List.of(editor.getFormId(),
            editor.getCustomParam("expression"), editor.getCustomParam("eventnumber")));
        page.closeShown("wf_valueexpression", Map.of("expression", "c.d"));
        // The returned expression is wrapped back as ${c.d} in row 1 only. Row 1 keeps its test
        // value t2 because the new value is an expression.
        assertEquals(List.of("v1", "${c.d}", "t2"), List.of(page.getModel().getValue("headvalue", 0),
            page.getModel().getValue("headvalue", 1), page.getModel().getValue("headtestvalue", 1)));

        page.cellClick("urlentry", "urlvalue", 0);
        page.click("urlvalue");
        // A plain value such as y is not an expression, so the editor opens with an empty one.
        assertEquals("", page.shownForms().get(1).getCustomParam("expression"));
        // Typing a plain value copies it into the test value of the same row.
        page.input("headvalue", "plain", 1);
        assertEquals(List.of("v1", "plain"), List.of(page.getModel().getValue("headtestvalue", 0),
            page.getModel().getValue("headtestvalue", 1)));
        page.input("headtestvalue", "t", 1);
        // Setting a value through the model copies it too, while row 1 keeps the test value typed
        // by hand.
        page.getModel().setValue("headvalue", "p0", 0);
        assertEquals(List.of("p0", "t"), List.of(page.getModel().getValue("headtestvalue", 0),
            page.getModel().getValue("headtestvalue", 1)));
    }

    @Test
    void authConfigOpensTheDialogOfTheAuthTypeAndStoresItsReturn() {
        FormView page = Http.page("");
        page.click("authcconfig");
        // Without an auth type there is no dialog to open, only a tip.
        assertEquals(List.of("tip: 请选择“授权方式”。"), page.notifications());
        page.input("authtype", "auth");
        page.click("authcconfig");
        assertEquals("evt_authconfig", Http.shown(page).getFormShowParameter().getFormId());

        page.input("authtype", "custom");
        page.click("authcconfig");
        FormView dialog = Http.shown(page);
        assertEquals("evt_customtoken", dialog.getFormShowParameter().getFormId());
        dialog.input("tokenurl", "http://t");
        dialog.input("tokenpath", "a.b");
        dialog.click("btnok");
        // The OK of the custom token dialog stores its fields as a JSON string in authcconfig.
        assertEquals(JSON.parse("{tokenurl:'http://t',tokenpath:'a.b'}"), JSON.parse((String) page.getModel().getValue("authcconfig")));
    }

    @Test
    void okReturnsTheConfigOrTheTipOfWhatIsMissing() {
        FormView page = Http.page(CONFIG);
        page.click("btnok");
        // A complete config is returned as the parsed equivalent of the stored string, and the
        // page closes.
        assertEquals(JSON.parse(CONFIG), page.returnedData());
        assertTrue(page.isClosed());

        FormView bad = Http.page("{requesttype:'GET',authtype:'auth',tokenkey:'tk',tokenposition:'url'}");
        bad.click("btnok");
        bad.input("url", "http://x");
        bad.click("btnok");
        // The first OK lacks the url. The second has it, but auth type auth without an auth config
        // gives the token tip, and the page stays open.
        assertEquals(List.of("tip: 请填写请求方式或URL。", "tip: 请按要求填写“令牌标识”、“令牌追加位置”或“授权配置”。"), bad.notifications());
        assertFalse(bad.isClosed());
    }

    @Test
    void okIsHiddenUnderAPresetSubscription() {
        DynamicObject preset = new DynamicObject(EntityMetadataCache.getDataEntityType("evt_subscription"));
        // Preset data that has been modified hides OK; a subscription without those flags keeps
        // it.
        preset.set("ispreinsdata", true);
        preset.set("ismodified", true);
        DynamicObject own = new DynamicObject(EntityMetadataCache.getDataEntityType("evt_subscription"));
        SaveServiceHelper.save(new DynamicObject[] {preset, own});
        assertFalse(Http.page(CONFIG, preset.getPkValue()).isVisible("btnok"));
        assertTrue(Http.page(CONFIG, own.getPkValue()).isVisible("btnok"));
    }
}

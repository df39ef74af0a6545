/*
 * Checks the plugin class config page, which shows a class JSON (class, app number and operation
 * parameters) and hands back what the user picked. The page is reached three ways: inside a
 * parent's container through PluginUtil, embedded as the execute-plugin service page, and opened
 * on its own. For the first two, the shared helpers check the shown values and an edit round trip.
 * Each test starts from an empty entity store holding just two apps, bec and wf, because the page
 * maps between an app object and its number.
 */
package kd.bos.bec.service.formplugin;

import static kd.bos.bec.service.formplugin.ExecuteOperationPluginTest.open;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bec.util.PluginUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EvtPluginConfigPluginTest {
    /**
     * A class JSON whose operateparamsconf is itself a JSON string, so the inner quotes are
     * escaped twice.
     */
    private static final String CLASS = "{\"appid\":\"bec\",\"class\":\"kd.x.Plugin\",\"operateparamsconf\":\"{\\\"p\\\":1}\"}";

    @BeforeEach
    void apps() {
        // Clears saved objects and open views so that apps and page ids from other tests cannot
        // leak in.
        EntityStore.clear();
        FormView.reset();
        for (String app : new String[] {"bec", "wf"}) {
            DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_devportal_bizapp"));
            // Each id is the number plus "id", so app bec has pk becid and wf has pk wfid.
            object.set("id", app + "id");
            object.set("number", app);
            SaveServiceHelper.save(new DynamicObject[] {object});
        }
    }

    private static Object hint(FormView page) {
        // Reads the empty tip of the class field from the control metadata the page sets. The
        // casts fail when that metadata is absent, so the plain-page test checks for null directly
        // instead of calling this.
        return ((LocaleString) ((Map<?, ?>) page.controlMetadata("class").get("item")).get("emptytip")).getLocaleValue();
    }

    /** Shows the class JSON's class, app and parameters, then takes another app and parameters. */
    private static void showsAndEdits(FormView page) {
        assertEquals("kd.x.Plugin", page.getModel().getValue("class"));
        assertEquals("becid", ((DynamicObject) page.getModel().getValue("app")).getPkValue());
        assertEquals("bec", page.getModel().getValue("appid"));
        assertEquals("{\"p\":1}", page.getModel().getValue("operateparamsconf"));
        // Picking app wfid must rewrite appid to that app's number, wf.
        page.input("app", "wfid");
        assertEquals("wf", page.getModel().getValue("appid"));
        page.click("operateparamsconf");
        page.closeShown("evt_operateparamsconfig", "{\"p\":2}");
        // A second close of the parameters dialog that returns "empty" leaves the parameters from
        // the first close in place.
        page.closeShown("evt_operateparamsconfig", "empty");
        assertEquals("{\"p\":2}", page.getModel().getValue("operateparamsconf"));
    }

    @Test
    void pageInAParentsContainerShowsTheClassAndConfirmsIt() {
        FormView parent = open("wf_expressionext_edit", Map.of());
        AbstractFormPlugin opener = new AbstractFormPlugin();
        opener.setView(parent);
        // Opens the config page inside the parent's flexpanelap with the class JSON and returns
        // its page id, which the parent then resolves to the view.
        String pageId = PluginUtil.openExtItfInContainer(parent, opener, "flexpanelap", CLASS, "custom", true);
        FormView page = (FormView) parent.getView(pageId);
        assertEquals("flexpanelap", page.getFormShowParameter().getOpenStyle().getTargetKey());
        // The hint depends on the parent: under the workflow expression editor it names the
        // expression parse interface.
        assertEquals("实现：kd.bos.workflow.engine.rule.ext.IExtExpressionParse接口", hint(page));
        showsAndEdits(page);

        Map<String, Object> confirmed = Map.of("class", "kd.x.Plugin", "appid", "wf", "operateparamsconf", "{\"p\":2}");
        // The confirm method reads the page's current values, so it already reflects the app and
        // parameters changed by showsAndEdits.
        assertEquals(confirmed, JSON.parseObject(PluginUtil.invokeConfirmMethod(parent, pageId)));
        page.click("btnok");
        assertEquals(confirmed, page.returnedData());
        assertTrue(page.isClosed());
    }

    @Test
    void plainOrBrokenConfigOpensInAContainerWithoutParameters() {
        FormView parent = open("wf_expressionext_edit", Map.of());
        AbstractFormPlugin opener = new AbstractFormPlugin();
        opener.setView(parent);
        // A value that is not JSON is taken as a bare class name, which leaves the parameters
        // empty. The final true argument keeps the parameters field visible.
        FormView plain = (FormView) parent.getView(PluginUtil.openExtItfInContainer(parent, opener, "flexpanelap", "kd.my.LegacyExpr", "custom", true));
        assertEquals(List.of("kd.my.LegacyExpr", ""), List.of(plain.getModel().getValue("class"), plain.getModel().getValue("operateparamsconf")));
        assertTrue(plain.isVisible("operateparamsconf"));

        // Malformed JSON shows a parse tip and leaves both class and parameters empty rather than
        // failing.
        FormView broken = (FormView) parent.getView(PluginUtil.openExtItfInContainer(parent, opener, "flexpanelap", "{\"appid\":\"myapp\",\"class\":}", "custom", true));
        assertTrue(broken.notifications().get(0).startsWith("tip: 解析类解析错误"));
        assertEquals(List.of("", ""), List.of(broken.getModel().getValue("class"), broken.getModel().getValue("operateparamsconf")));
    }

    @Test
    void embeddedPluginPageShowsTheStoredClass() {
        // The embedded page reads its config as a type/value/scriptid map and parses the class
        // JSON held in value.
        FormView page = open("evt_in_executeplugin", Map.of("passoperparam", true,
            "config", SerializationUtils.toJsonString(Map.of("type", "class", "value", CLASS, "scriptid", "s1"))));
        assertEquals("插件必须实现kd.bos.bec.api.IEventServicePlugin接口的handleEvent方法", hint(page));
        assertEquals("s1", page.getModel().getValue("scriptid"));
        showsAndEdits(page);
    }

    @Test
    void classWithoutAppIsStoredWithItsEmptyAppIdAndReopensWithItsParameters() {
        FormView page = open("evt_pluginconfig", Map.of("passoperparam", true));
        page.input("class", "kd.x.Plugin");
        page.click("operateparamsconf");
        page.closeShown("evt_operateparamsconfig", "{\"p\":1}");
        page.click("btnok");
        // Serializes the returned data so it can be passed back in as the class param when the
        // page reopens.
        String stored = JSON.toJSONString(page.returnedData());

        FormView again = open("evt_pluginconfig", Map.of("passoperparam", true, "class", stored));
        // The app was never picked, so appid reopens as an empty string, while class and
        // parameters survive the round trip.
        assertEquals(List.of("kd.x.Plugin", "", "{\"p\":1}"),
            List.of(again.getModel().getValue("class"), again.getModel().getValue("appid"), again.getModel().getValue("operateparamsconf")));
    }

    @Test
    void plainClassNameShowsAndParametersNeedThePassFlag() {
        FormView page = open("evt_pluginconfig", Map.of("class", "kd.x.Plugin"));
        assertEquals("kd.x.Plugin", page.getModel().getValue("class"));
        // Opened without a parent or embedding, the page sets no metadata on the class field.
        assertNull(page.controlMetadata("class"));
        assertFalse(page.isVisible("operateparamsconf"));

        FormView in = open("evt_in_executeplugin", Map.of("config", "{\"value\":" + JSON.toJSONString(CLASS) + "}"));
        // Without the pass flag, the app is still read from the class JSON, but its parameters
        // {"p":1} are dropped and the field is hidden.
        assertEquals("bec", in.getModel().getValue("appid"));
        assertEquals("", in.getModel().getValue("operateparamsconf"));
        assertFalse(in.isVisible("operateparamsconf"));
    }
}

/*
 * Checks the cosmic execute-operation page, where the operation runs either on the event entity
 * itself or on another entity linked to it. Pages open through the shared helper with either just
 * the event entity tst_order or a stored config. Choosing the entity range, target entity,
 * relation type and the two linking fields rebuilds the field lists and the relation description.
 * The tests cover that description, the OK tips for each missing step, entry paths in field lists
 * and restoring stored config.
 */
package kd.bos.bec.service.formplugin;

import static kd.bos.bec.service.formplugin.CustomExecutionOperationPluginTest.FILTER;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.TestData;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class EntityRelationshipPluginTest {
    /**
     * Every any-entity description starts with this prefix.
     */
    private static final String ANY = "执行目标实体操作。关系描述：";

    @BeforeEach
    void setUp() {
        ExecuteOperationPluginTest.entities();
    }

    /**
     * Null opens a fresh page for event entity tst_order; otherwise the stored config is passed
     * along with passoperparam.
     */
    private static FormView open(String config) {
        return ExecuteOperationPluginTest.open("evt_executeoperation_cosmic",
            config == null ? Map.of("entity", "tst_order") : Map.of("config", config, "passoperparam", true));
    }

    /**
     * Values offered by a combo field, in order.
     */
    private static List<String> items(FormView page, String key) {
        return ((ComboEdit) page.getControl(key)).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    private static Object desc(FormView page) {
        return page.getModel().getValue("relationdesc");
    }

    @Test
    void currentEntityRunsTheEventEntitysOperation() {
        FormView page = open(null);
        assertEquals("执行当前实体的操作。", desc(page));
        assertEquals("tst_order", ((FilterGrid) page.getControl("filtergridap")).getEntityNumber());
        // For the current entity the target, relation and parameter fields are hidden, and the
        // filter grid points at the event entity.
        assertFalse(page.isVisible("targetentity") || page.isVisible("relationtype") || page.isVisible("operateparamsconf"));
        page.click("operationname");
        assertEquals(Map.of("nodeProperties", Map.of("formKey", "tst_order")), page.shownForms().get(0).getCustomParam("context"));
        page.closeShown("wf_formoperation", Map.of("name", "提交", "number", "submit"));
        page.click("btnok");
        // The returned map carries an empty filter row list and empty parameters for the current
        // entity.
        assertEquals(Map.of("entityrange", "currententity", "evententity", "tst_order", "operation", "submit", "operationname", "提交",
            "relationdesc", "执行当前实体的操作。", "filtergridap", "{\"filterRow\":[]}", "operateparamsconf", ""), page.returnedData());
        assertTrue(page.isClosed());
    }

    @Test
    void anyEntityBuildsTheRelationFromBothEntities() {
        FormView page = open(null);
        page.input("entityrange", "anyentity");
        assertTrue(page.isVisible("targetentity") && page.isVisible("relationtype"));
        // Choosing any entity shows the target and relation fields and disables the filter grid
        // until a target is chosen.
        assertFalse(page.isEnabled("filtergridap"));
        QFilter f7 = page.f7("targetentity").getListFilterParameter().getFilter();
        // The target selector's filter lets three of the fixture entities through.
        assertEquals(3, QueryServiceHelper.query("bos_entityobject", "id", new QFilter[] {f7}).size());

        page.input("targetentity", "tst_customer");
        page.input("relationtype", "customUp");
        // For a custom upstream target, the source side offers order fields including the entry
        // path items.custcode, while the target side offers only id.
        assertEquals(List.of("id", "billno", "customer", "items.custcode"), items(page, "srcfield"));
        assertEquals(List.of("id"), items(page, "targetfield"));
        page.input("srcfield", "customer");
        assertEquals(ANY + "客户是订单的自定义上游实体；订单的customer等于客户的ID", desc(page));

        // A custom downstream relation swaps which side may hold the link, so the two field lists
        // change as well.
        page.input("relationtype", "customDown");
        assertEquals(List.of("id", "billno"), items(page, "srcfield"));
        assertEquals(List.of("id", "number"), items(page, "targetfield"));
        page.input("srcfield", "billno");
        page.input("targetfield", "number");
        assertEquals(ANY + "客户是订单的自定义下游实体；客户的number等于订单的单据编码", desc(page));

        page.input("targetentity", "tst_unit");
        // tst_unit has no field of the order's type, so the description says the downstream
        // relation cannot be defined.
        assertEquals(ANY + "单位是订单的自定义下游实体；但是“单位”中没有“订单”类型的字段，不能定义该关系类型。", desc(page));
        page.click("btnok");
        // OK repeats that reason with a request to redefine and keeps the page open.
        assertEquals(List.of("tip: “单位”中没有“订单”类型的字段，不能定义该关系类型。，请重新定义。"), page.notifications());
        // A BOTP upstream relation hides the custom panel and needs no linking fields.
        page.input("relationtype", "upStream");
        assertFalse(page.isVisible("customrelationpanel"));
        assertEquals(ANY + "单位是订单的BOTP上游实体", desc(page));
    }

    @Test
    void subEntryFieldsAreOfferedWithTheirEntryPath() {
        // An extra bill entity whose fields sit in a sub-entry; the target list names them by
        // their full entry path.
        TestData.save("bos_entityobject", "id", "bec_testbill", "number", "bec_testbill", "modeltype", "BillFormModel");
        FormView page = open(null);
        page.input("entityrange", "anyentity");
        page.input("relationtype", "customDown");
        page.input("targetentity", "bec_testbill");
        assertEquals(List.of("id", "entry.subentry.code", "entry.subentry.order"), items(page, "targetfield"));
    }

    @Test
    void okRefusesWhatIsMissing() {
        // Each OK names the first missing step in turn: target, relation type, source field,
        // target field, then the operation, which is still missing at the last two.
        FormView page = open(null);
        page.input("entityrange", "anyentity");
        page.click("btnok");
        page.input("targetentity", "tst_customer");
        page.click("btnok");
        page.input("relationtype", "customUp");
        page.click("btnok");
        page.input("srcfield", "customer");
        page.input("targetfield", "");
        page.click("btnok");
        page.input("targetfield", "id");
        page.click("btnok");
        assertEquals(List.of("tip: 请选择“目标实体”。", "tip: 请选择“关系类型”。", "tip: 请选择“当前实体属性”。", "tip: 请选择“实体字段”。",
            "tip: 请选择“执行操作”。", "tip: 请选择“执行操作”。"), page.notifications());
        assertFalse(page.isClosed());
    }

    @Test
    void storedAnyEntityConfigShows() {
        Map<String, Object> config = new HashMap<>(Map.of("entityrange", "anyentity", "evententity", "tst_order", "targetentity",
            "tst_customer", "relationtype", "customUp", "srcfield", "customer", "targetfield", "id", "operation", "save",
            "operationname", "旧名", "operateparamsconf", "{\"p\":1}", "filtergridap", FILTER));
        FormView page = open(SerializationUtils.toJsonString(config));
        assertEquals("保存", page.getModel().getValue("operationname"));
        assertEquals("{\"p\":1}", page.getModel().getValue("operateparamsconf"));
        assertEquals(ANY + "客户是订单的自定义上游实体；订单的customer等于客户的ID", desc(page));
        FilterGrid grid = page.getControl("filtergridap");
        assertEquals("tst_customer", grid.getEntityNumber());
        assertEquals("SO-1", grid.getFilterGridState().getFilterCondition().getFilterRow().get(0).get("value"));

        page.click("btnok");
        config.put("operationname", "保存");
        // OK returns the config with the refreshed operation name and the rebuilt description
        // added.
        config.put("relationdesc", desc(page));
        assertEquals(config, page.returnedData());
    }
}

package kd.bos.bec.rule.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.EntityStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class EvtRegulationListPluginTest {
    private ListView list;

    @BeforeEach
    void seed() {
        EntityStore.clear();
        FormView.reset();
        DB.reset(DBRoute.workflow);
        for (long id = 1; id <= 2; id++) {
            DynamicObject rule = new DynamicObject(EntityMetadataCache.getDataEntityType("evt_regulation"));
            rule.set("id", id);
            rule.set("number", "R0" + id);
            SaveServiceHelper.save(new DynamicObject[] {rule});
            DB.execute(DBRoute.workflow, "insert into t_evt_regulation (fid, fstatus) values (?, ?)", new Object[] {id, "0"});
        }
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("evt_regulation");
        list = (ListView) FormView.open(parameter);
        list.search();
    }

    private static List<String> statuses() {
        return DB.query(DBRoute.workflow, "select fstatus from t_evt_regulation order by fid", null, rs -> {
            List<String> result = new ArrayList<>();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        });
    }

    @Test
    void enableAndDisableSetTheStatusOfTheSelectedRules() {
        list.select(1L);
        list.invokeOperation("ruleenable");
        assertEquals(List.of("1", "0"), statuses());
        assertTrue(list.getSelectedRows().isEmpty());

        list.select(1L, 2L);
        list.invokeOperation("ruledisable");
        assertEquals(List.of("0", "0"), statuses());
        assertEquals(List.of("success: 启用成功。", "success: 禁用成功。"), list.notifications());
        assertEquals(2, list.rows().size());
    }

    @Test
    void nothingSelectedShowsATipAndChangesNothing() {
        list.invokeOperation("ruleenable");
        assertEquals(List.of("tip: 请选择要执行的数据。"), list.notifications());
        assertEquals(List.of("0", "0"), statuses());
    }
}

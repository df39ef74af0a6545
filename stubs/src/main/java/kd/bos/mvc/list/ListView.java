/* Stand-in for the host platform class kd.bos.mvc.list.ListView: the list of an entity, with its filter panel,
 * columns, data provider and selection. The host-side calls (search, page, select, focus, hyperLinkClick) play the user. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.property.FieldProp;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.filter.SchemeFilterView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.EnableCustomSumEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * Opens an entity's list in place of the form start: its model discards property changes, and its
 * plug-ins come from listPlugins. A cancelled preOpenForm sends no tip to the parent, and toolbar
 * item clicks go to the plug-ins that listen for them. Each non-entry field gets one column and
 * one filter column. Then filterContainerInit, beforeCreateListColumns,
 * beforeCreateListDataProvider (where a plug-in may supply the provider) and setEnableCustomSum
 * are fired to list plug-ins only. A search joins the preset filters with the given ones and lets
 * setFilter change them. It then reads the first page of 20 rows and the real count through the
 * provider. A business error in setFilter leaves no rows and a count of zero. refresh repeats the
 * last search, and operations get a new collection holding the selected rows.
 */
public class ListView extends FormView implements IListView {
    /** The compare types the filter panel offers for a date field. */
    private static final List<String> DATE_COMPARE_TYPES =
        Arrays.asList("10", "11", "13", "17", "18", "24", "61", "62", "63", "64", "92", "93", "105");
    private static final int PAGE_SIZE = 20;

    private final ListSelectedRowCollection selection = new ListSelectedRowCollection();
    private final List<IListColumn> columns = new ArrayList<>();
    private SchemeFilterView schemeFilterView;
    private ListDataProvider provider;
    private QFilter[] lastSearch = new QFilter[0];
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private int realCount;
    private Object focusRowPkId;

    public ListView(FormShowParameter parameter, FormView parent, String number, JSONObject meta) {
        super(parameter, parent, number, meta);
    }

    @Override
    protected boolean start() {
        model = new FormDataModel(EntityMetadataCache.getDataEntityType(number), e -> { });
        createPlugins("listPlugins");
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter);
        fire(p -> p.preOpenForm(preOpen));
        if (preOpen.isCancel()) {
            return false;
        }
        fire(p -> p.registerListener(new EventObject(this)));
        // The list's toolbar passes its item clicks to the list plug-ins, as the platform's list does.
        Control toolbar = getControl("toolbarap");
        if (toolbar != null) {
            plugins.stream().filter(p -> p instanceof ItemClickListener)
                .forEach(p -> toolbar.addItemClickListener((ItemClickListener) p));
        }
        List<FilterColumn> filterColumns = new ArrayList<>();
        List<IDataEntityProperty> fields = model.getDataEntityType().getProperties();
        for (IDataEntityProperty field : fields) {
            FieldProp prop = (FieldProp) field;
            if (!prop.isEntry()) {
                columns.add(prop::getName);
                filterColumns.add(new SchemeFilterColumn(prop.getName(), compareTypes(prop)));
            }
        }
        schemeFilterView = new SchemeFilterView(filterColumns);
        FilterContainerInitArgs filterArgs =
            new FilterContainerInitArgs(this, new FilterContainerInitEvent(this, schemeFilterView));
        fireList(p -> p.filterContainerInit(filterArgs));
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, columns);
        fireList(p -> p.beforeCreateListColumns(columnArgs));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(providerArgs));
        provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        provider.setEntityNumber(number);
        EnableCustomSumEvent sumEvent = new EnableCustomSumEvent(this);
        fireList(p -> p.setEnableCustomSum(sumEvent));
        return true;
    }

    private static List<CompareType> compareTypes(FieldProp prop) {
        List<String> ids = "date".equals(prop.getKind()) ? DATE_COMPARE_TYPES : Arrays.asList("67", "83", "58", "59");
        List<CompareType> types = new ArrayList<>();
        ids.forEach(id -> types.add(new CompareType(id, id)));
        return types;
    }

    private boolean fireList(Consumer<AbstractListPlugin> event) {
        return fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    // ---- host side ----

    /** The user searches with the filter panel: the list's preset filters and the given ones pass setFilter, then the
     * data provider reads the first page and the real count. */
    public DynamicObjectCollection search(QFilter... filters) {
        lastSearch = filters;
        List<QFilter> qFilters = new ArrayList<>();
        ListFilterParameter preset = ((ListShowParameter) parameter).getListFilterParameter();
        if (preset != null) {
            qFilters.addAll(preset.getQFilters());
            if (preset.getFilter() != null) {
                qFilters.add(preset.getFilter());
            }
        }
        qFilters.addAll(Arrays.asList(filters));
        SetFilterEvent event = new SetFilterEvent(this, qFilters);
        rows = new DynamicObjectCollection();
        realCount = 0;
        if (fireList(p -> p.setFilter(event))) {
            provider.setQFilters(qFilters);
            run(() -> {
                rows = provider.getData(0, PAGE_SIZE);
                realCount = provider.getRealCount();
            });
        }
        return rows;
    }

    /** The user turns to a page (0 is the first) of the last search: the data provider reads its rows. */
    public DynamicObjectCollection page(int index) {
        run(() -> rows = provider.getData(index * PAGE_SIZE, PAGE_SIZE));
        return rows;
    }

    /** The rows of the page the list shows. */
    public DynamicObjectCollection rows() {
        return rows;
    }

    public int realCount() {
        return realCount;
    }

    public ListDataProvider getProvider() {
        return provider;
    }

    /** The column keys the list shows. */
    public List<String> columns() {
        List<String> keys = new ArrayList<>();
        columns.forEach(c -> keys.add(c.getListFieldKey()));
        return keys;
    }

    public SchemeFilterView getSchemeFilterView() {
        return schemeFilterView;
    }

    /** The user selects rows by their pks. */
    public void select(Object... pks) {
        selection.clear();
        for (Object pk : pks) {
            selection.add(new ListSelectedRow(pk));
        }
        focusRowPkId = pks.length > 0 ? pks[0] : null;
        fireList(p -> p.listRowClick(new ListRowClickEvent(this)));
    }

    public void focus(Object pk) {
        focusRowPkId = pk;
    }

    /** The user clicks the link of a row's field. */
    public void hyperLinkClick(String fieldKey, Object pk) {
        focus(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, fieldKey);
        fireList(p -> p.billListHyperLinkClick(args));
    }

    // ---- IListView ----

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selection);
        return copy;
    }

    @Override
    public void clearSelection() {
        selection.clear();
    }

    @Override
    public void refresh() {
        search(lastSearch);
    }

    @Override
    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    @Override
    protected ListSelectedRowCollection selectedRowsForOperation() {
        return getSelectedRows();
    }
}

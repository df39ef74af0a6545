/* Stand-in for the host platform class kd.bos.mvc.list.ListDataProvider: reads a list's rows from the entity store
 * with the search's filters and order, and counts the rows getData gives for the search. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityNumber;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderByExpr;

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getOrderByExpr() {
        return orderByExpr;
    }

    public void setOrderByExpr(String orderByExpr) {
        this.orderByExpr = orderByExpr;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection all = query();
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null);
        all.stream().skip(start).limit(limit).forEach(page::add);
        return page;
    }

    /** The list's total: all the rows getData gives for the search, so a provider that replaces only getData (a
     * report over SQL) is counted on its own rows. */
    public int getRealCount() {
        return getData(0, Integer.MAX_VALUE).size();
    }

    private DynamicObjectCollection query() {
        String fields = EntityMetadataCache.getDataEntityType(entityNumber).getProperties().stream()
            .filter(p -> !((FieldProp) p).isEntry()).map(IDataEntityProperty::getName).collect(Collectors.joining(","));
        return QueryServiceHelper.query(entityNumber, fields, qFilters.toArray(new QFilter[0]), orderByExpr);
    }
}

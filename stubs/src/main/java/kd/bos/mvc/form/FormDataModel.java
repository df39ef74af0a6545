/* Part of the stand-in for the host platform: the data model of a form over one DynamicObject of the form's entity.
 * setValue converts the value to the field's type and reports a changed value, unless between beginInit and endInit. */
package kd.bos.mvc.form;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;

public class FormDataModel implements IDataModel {
    private final MainEntityType type;
    private final Consumer<PropertyChangedArgs> listener;
    private final Map<String, FieldProp> fields = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Set<String> changedKeys = new LinkedHashSet<>();
    private DynamicObject data;
    private boolean changed;
    private int init;

    public FormDataModel(MainEntityType type, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.listener = listener;
        collect(type);
        data = new DynamicObject(type);
    }

    private void collect(DynamicObjectType owner) {
        for (IDataEntityProperty property : owner.getProperties()) {
            FieldProp prop = (FieldProp) property;
            fields.putIfAbsent(prop.getName(), prop);
            if (prop.isEntry()) {
                collect(prop.getItemType());
            }
        }
    }

    /** Shows a loaded object instead of new data. */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The field of a key, or null. */
    public FieldProp getField(String key) {
        return fields.get(key);
    }

    /** The entry a field belongs to, or null for a header field. */
    public String getEntryKey(String key) {
        FieldProp prop = fields.get(key);
        DynamicObjectType parent = prop == null ? null : prop.getParent();
        return parent == null || parent == type ? null : parent.getName();
    }

    private DynamicObject rowOwner(String key, int row) {
        String entry = getEntryKey(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        String entry = getEntryKey(key);
        return getValue(key, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject owner = rowOwner(key, row);
        return owner == null ? null : owner.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = getEntryKey(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        FieldProp prop = fields.get(key);
        DynamicObject owner = rowOwner(key, row);
        if (prop == null || owner == null) {
            return;
        }
        Object newValue = prop.convert(value);
        Object oldValue = owner.get(key);
        owner.set(key, newValue);
        if (same(oldValue, newValue) || init > 0) {
            return;
        }
        changed = true;
        changedKeys.add(key);
        listener.accept(new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(row, owner, oldValue, newValue)}));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        FieldProp prop = fields.get(entryKey);
        if (prop != null && prop.getItemType() instanceof SubEntryType) {
            String parent = prop.getParent().getName();
            DynamicObjectCollection parentRows = getEntryEntity(parent);
            int row = getEntryCurrentRowIndex(parent);
            return row < 0 ? new DynamicObjectCollection(prop.getItemType(), null)
                : parentRows.get(row).getDynamicObjectCollection(entryKey);
        }
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew().set("seq", rows.size());
        currentRows.put(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entries = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entries.size()) {
                entries.remove(sorted[i]);
            }
        }
        currentRows.remove(entryKey);
        changed = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = getEntryEntity(entryKey).size();
        Integer row = currentRows.get(entryKey);
        return row != null && row < size ? row : size > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
        if (!changed) {
            changedKeys.clear();
        }
    }

    /** The changed fields, joined with "，"; null when nothing changed. */
    @Override
    public String getChangeDesc() {
        return changedKeys.isEmpty() ? null : String.join("，", changedKeys);
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }
}

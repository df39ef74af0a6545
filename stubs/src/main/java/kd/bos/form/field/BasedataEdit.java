/* Stand-in for the host platform class kd.bos.form.field.BasedataEdit: the edit control of a basedata field, whose
 * F7 opens the referenced entity's list for a pick. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The user presses F7: returns the list parameter the pick would open, or null when a listener cancels it. */
    public ListShowParameter f7(IDataEntityProperty property) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(((FieldProp) property).getBaseEntityId());
        parameter.setLookUp(true);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(listeners)) {
            listener.beforeF7Select(event);
            if (event.isCancel()) {
                return null;
            }
        }
        return parameter;
    }
}

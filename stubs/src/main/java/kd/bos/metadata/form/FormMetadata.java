/* Stand-in for the host platform class kd.bos.metadata.form.FormMetadata: a form's runtime metadata; a form and its entity share the number, which is also their id. */
package kd.bos.metadata.form;

public class FormMetadata {
    private final String entityId;

    public FormMetadata(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }
}

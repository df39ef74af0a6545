/* Stand-in for the host platform class kd.bos.metadata.form.DesignFormMeta: a form's design metadata, as XML. */
package kd.bos.metadata.form;

public class DesignFormMeta {
    private final String dataXml;

    public DesignFormMeta(String dataXml) {
        this.dataXml = dataXml;
    }

    public String getDataXml() {
        return dataXml;
    }
}

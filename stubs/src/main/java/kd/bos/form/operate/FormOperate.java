/* Stand-in for the host platform class kd.bos.form.operate.FormOperate: an operation of a form, by key and type. */
package kd.bos.form.operate;

public class FormOperate {
    private String operateKey;
    private String type;

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    /** Makes the operation of the given metadata type (save, donothing, or any other). */
    public static FormOperate of(String key, String type) {
        FormOperate operate = "save".equals(type) ? new kd.bos.entity.operate.Save()
            : "donothing".equals(type) ? new kd.bos.entity.operate.Donothing() : new FormOperate();
        operate.operateKey = key;
        operate.type = type;
        return operate;
    }
}

/* Stand-in for the host platform class kd.bos.entity.BillEntityType: the type of a bill; its bill number field is billno. */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public String getBillNo() {
        return getProperty("billno") == null ? null : "billno";
    }
}

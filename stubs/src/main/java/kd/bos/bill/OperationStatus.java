/* Stand-in for the host platform enum kd.bos.bill.OperationStatus: a form's status. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}

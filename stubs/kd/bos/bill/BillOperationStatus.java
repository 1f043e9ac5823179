// Stand-in for the host platform: whether a bill page adds, edits or views its bill.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}

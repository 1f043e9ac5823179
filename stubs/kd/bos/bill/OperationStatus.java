// Stand-in for the host platform: whether a page adds, edits or views its data.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW(0), VIEW(2);

    private final int value;

    OperationStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

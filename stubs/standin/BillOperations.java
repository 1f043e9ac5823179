// Stand-in for the host platform: the standard status operations a bill list runs on its selected bills:
// submit (A to B), unsubmit (B to A), audit (B to C), unaudit (C to A). A bill in another status fails
// validation; the result then fails with one error whose message is the summary line and a line per bill.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;

public final class BillOperations {
    private static final List<String> KEYS = Arrays.asList("submit", "unsubmit", "audit", "unaudit");
    private static final String FROM = "ABBC";
    private static final String TO = "BACA";
    /** The summary line a failed validation starts with; the result list leaves it out of its errors. */
    private static final String SUMMARY = "数据校验发现错误。";

    private BillOperations() {
    }

    public static boolean handles(String operateKey) {
        return KEYS.contains(operateKey);
    }

    public static void run(String entity, String operateKey, Object[] pks, OperationResult result) {
        int op = KEYS.indexOf(operateKey);
        String from = String.valueOf(FROM.charAt(op));
        List<String> lines = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = Store.find(entity, pk);
            if (bill == null) {
                continue;
            }
            if (from.equals(bill.getString("billstatus"))) {
                bill.set("billstatus", String.valueOf(TO.charAt(op)));
                Store.save(bill);
                result.getSuccessPkIds().add(pk);
            } else {
                lines.add("Bill " + pk + ": " + operateKey + " needs bill status " + from + ", it has " + bill.getString("billstatus") + ".");
            }
        }
        if (!lines.isEmpty()) {
            lines.add(0, SUMMARY);
            OperateErrorInfo error = new OperateErrorInfo();
            error.setLevel(ErrorLevel.Error);
            error.setMessage(String.join(System.lineSeparator(), lines));
            result.setSuccess(false);
            result.setMessage(error.getMessage());
            result.getAllErrorInfo().add(error);
        }
    }
}

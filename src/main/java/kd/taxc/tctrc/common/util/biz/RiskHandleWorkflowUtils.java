/*
 * Moves risk result bills between bill statuses A, B and C for one of four operations. The
 * operation key gives an index into OPERATIONS, and that index picks the required current status
 * from FROM, the new status from TO and the display name from a comma-separated resource string.
 * Every loaded bill is checked before anything is written, so a single failing bill leaves every
 * bill unchanged.
 */
package kd.taxc.tctrc.common.util.biz;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;
import kd.taxc.tctrc.common.enums.RiskResultStatusEnum;

/**
 * 风险结果单据的提交、反提交、审核、反审核：单据状态 暂存 A、已提交 B、已审核 C 之间的转换
 */
public class RiskHandleWorkflowUtils {
    /**
     * The three arrays are parallel by index; for example "audit" is index 2, so a bill must be in
     * B and moves to C.
     */
    private static final List<String> OPERATIONS = Arrays.asList("submit", "unsubmit", "audit", "unaudit");
    private static final String[] FROM = {"A", "B", "B", "C"};
    private static final String[] TO = {"B", "A", "C", "A"};

    public static ValidDataResultVo submit(List<String> pkIds, String operateKey, String entity, IFormView view) {
        // An unknown key returns a failure whose message is the key itself.
        int op = OPERATIONS.indexOf(operateKey);
        if (op < 0) {
            return new ValidDataResultVo(false, operateKey);
        }
        String name = ResManager.loadKDString("提交,撤销提交,审核,反审核", "RiskHandleWorkflowUtils_0", "taxc-tctrc-common").split(",")[op];
        // Ids must be numeric strings, since Long.parseLong throws on anything else. Ids with no
        // bill are simply not loaded, so the call fails only when none of them exist.
        List<Long> ids = pkIds.stream().map(Long::parseLong).collect(Collectors.toList());
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id,status,billstatus", new QFilter[]{new QFilter("id", "in", ids)});
        if (bills.length == 0) {
            return new ValidDataResultVo(false, ResManager.loadKDString("单据不存在。", "RiskHandleWorkflowUtils_1", "taxc-tctrc-common"));
        }
        for (DynamicObject bill : bills) {
            if (!FROM[op].equals(bill.getString("billstatus"))) {
                String from = ResManager.loadKDString("暂存,已提交,已提交,已审核", "RiskHandleWorkflowUtils_2", "taxc-tctrc-common").split(",")[op];
                return new ValidDataResultVo(false, ResManager.loadKDString("只有%1$s的单据才能%2$s。", "RiskHandleWorkflowUtils_3", "taxc-tctrc-common", from, name));
            }
            String status = bill.getString("status");
            // Only submit has this extra rule on the result status; the other operations check the
            // bill status alone.
            if (op == 0 && (RiskResultStatusEnum.WAIT_HANDLE.getCode().equals(status) || RiskResultStatusEnum.TRANSMITTING.getCode().equals(status))) {
                return new ValidDataResultVo(false, ResManager.loadKDString("“待处理”或“转交中”的风险结果不能提交。", "RiskHandleWorkflowUtils_4", "taxc-tctrc-common"));
            }
        }
        for (DynamicObject bill : bills) {
            bill.set("billstatus", TO[op]);
        }
        // Reached only after every bill passed both checks, so either all bills move or none do.
        SaveServiceHelper.save(bills);
        return new ValidDataResultVo(true, ResManager.loadKDString("%s成功。", "RiskHandleWorkflowUtils_5", "taxc-tctrc-common", name));
    }
}

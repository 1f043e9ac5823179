package kd.taxc.tctrc.common.util.biz;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.vo.ValidDataResultVo;
import kd.taxc.tctrc.common.enums.RiskHandleBillStatusEnum;
import kd.taxc.tctrc.common.enums.RiskResultStatusEnum;

/**
 * 风险结果单据的提交、反提交、审核、反审核（暂存 A、已提交 B、已审核 C）
 */
public class RiskHandleWorkflowUtils {
    private static final String A = RiskHandleBillStatusEnum.TEMP.getCode();
    private static final String B = RiskHandleBillStatusEnum.SUBMIT.getCode();
    private static final String C = RiskHandleBillStatusEnum.AUDIT.getCode();

    public static ValidDataResultVo submit(List<String> pkIds, String operateKey, String entity, IFormView view) {
        String from;
        String to;
        String refused;
        String done;
        switch (operateKey) {
            case "submit":
                from = A;
                to = B;
                refused = ResManager.loadKDString("只有暂存的单据才能提交。", "RiskHandleWorkflowUtils_0", "taxc-tctrc-common");
                done = ResManager.loadKDString("提交成功。", "RiskHandleWorkflowUtils_1", "taxc-tctrc-common");
                break;
            case "unsubmit":
                from = B;
                to = A;
                refused = ResManager.loadKDString("只有已提交的单据才能撤销提交。", "RiskHandleWorkflowUtils_2", "taxc-tctrc-common");
                done = ResManager.loadKDString("撤销提交成功。", "RiskHandleWorkflowUtils_3", "taxc-tctrc-common");
                break;
            case "audit":
                from = B;
                to = C;
                refused = ResManager.loadKDString("只有已提交的单据才能审核。", "RiskHandleWorkflowUtils_4", "taxc-tctrc-common");
                done = ResManager.loadKDString("审核成功。", "RiskHandleWorkflowUtils_5", "taxc-tctrc-common");
                break;
            case "unaudit":
                from = C;
                to = A;
                refused = ResManager.loadKDString("只有已审核的单据才能反审核。", "RiskHandleWorkflowUtils_6", "taxc-tctrc-common");
                done = ResManager.loadKDString("反审核成功。", "RiskHandleWorkflowUtils_7", "taxc-tctrc-common");
                break;
            default:
                return new ValidDataResultVo(false, operateKey);
        }
        List<Long> ids = pkIds.stream().map(Long::parseLong).collect(Collectors.toList());
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id,status,billstatus", new QFilter[]{new QFilter("id", "in", ids)});
        if (bills.length == 0) {
            return new ValidDataResultVo(false, ResManager.loadKDString("单据不存在。", "RiskHandleWorkflowUtils_8", "taxc-tctrc-common"));
        }
        for (DynamicObject bill : bills) {
            if (!from.equals(bill.getString("billstatus"))) {
                return new ValidDataResultVo(false, refused);
            }
            String status = bill.getString("status");
            if (B.equals(to) && (RiskResultStatusEnum.WAIT_HANDLE.getCode().equals(status) || RiskResultStatusEnum.TRANSMITTING.getCode().equals(status))) {
                return new ValidDataResultVo(false, ResManager.loadKDString("“待处理”或“转交中”的风险结果不能提交。", "RiskHandleWorkflowUtils_9", "taxc-tctrc-common"));
            }
        }
        for (DynamicObject bill : bills) {
            bill.set("billstatus", to);
        }
        SaveServiceHelper.save(bills);
        return new ValidDataResultVo(true, done);
    }
}

/*
 * Restricts the handling-record list to one risk result and opens a chat with the handler of a
 * selected record. When new data is created, the plugin registers itself as the filter listener of
 * the billlistap list, so its setFilter adds conditions to the list query. The contact operation
 * looks up the handler user of the selected row and sends that user's open id to the client as a
 * chatToYZJ_PC action.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.taxc.tctrc.business.bos.BosUserBusiness;
import kd.taxc.tctrc.business.riskresulthandle.RiskResultHandleBusiness;
import kd.taxc.tctrc.common.enums.HandleEntityTypeEnum;

/**
 * 风险结果处理记录列表
 **/
public class RiskResultHandleListPlugin extends AbstractFormPlugin implements SetFilterListener {

    @Override
    public void afterCreateNewData(EventObject e) {

        BillList billListAp = this.getControl("billlistap");
        // Without this registration, setFilter would not be called and the list would not be
        // narrowed to one result.
        billListAp.addSetFilterListener(this);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // When there is no resultid parameter, no condition is added and the list keeps its
        // default query.
        if (!map.containsKey("resultid")) {
            return;
        }

        List<QFilter> filters = evt.getQFilters();
        // Both conditions are joined with and, so manual-processing records of the same result
        // stay hidden; the id is compared as a string.
        filters.add(new QFilter("resultid", "=", map.get("resultid").toString()).and("handletype", "!=", HandleEntityTypeEnum.MANUAL_PROCESSING.getCode()));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if ("contact".equals(args.getOperateKey())) {
            BillList billListAp = this.getControl("billlistap");
            // The primary key is cast to Long, so the selected row's key must be a Long.
            Object dataId = billListAp.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            QFilter filters = new QFilter("id", "=", RiskResultHandleBusiness.getRiskResultHandlerUserId((Long) dataId));
            DynamicObject[] dobjs = BosUserBusiness.getUserDataByConditions(filters);
            // When no user matches the handler id, no chat action is sent.
            if (dobjs == null || dobjs.length == 0) {
                return;
            }
            Object openId = dobjs[0].getString("useropenid");
            Map<String, Object> mapData = new HashMap<>(1);
            mapData.put("oid", openId);
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.addAction("chatToYZJ_PC", mapData);
        }
    }

}

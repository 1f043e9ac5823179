/*
 * Fills a risk-result bill's entry rows after binding and opens run results from a hyperlink.
 * Every handle record whose resultid matches one of the entries' billid values is loaded, newest
 * first. Each entry's result column is then set, and one sub-entry row is appended from the newest
 * record for that billid. Clicking risk_number opens the run-result form for that row's billid.
 */
package kd.taxc.tctrc.formplugin.riskresult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;
import kd.taxc.tctrc.formplugin.service.RiskListService;

import org.apache.commons.collections4.CollectionUtils;

public class RiskResultHzspEditPlugin extends AbstractBillPlugIn implements RowClickEventListener, HyperLinkClickListener {

    private static final Log LOGGER = LogFactory.getLog(RiskResultHzspEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Only the entry grid's hyperlinks are listened to; hyperLinkClick then reacts only to
        // risk_number.
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Reads the row's billid, parses it to a long and shows the form from RiskListService; any
        // exception, such as a non-numeric id, is logged and no form opens.
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("risk_number".equals(fieldName)) {
            try {
                Object primaryKeyValue = getModel().getValue("billid", rowIndex);
                FormShowParameter formShowParameter = RiskListService.showRiskRunResult(Long.parseLong(String.valueOf(primaryKeyValue)));
                getView().showForm(formShowParameter);
            } catch (Exception e) {
                LOGGER.error(e);
            }
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //风险处理结果明细
        // 查询单据详情
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Distinct billid values let a single load fetch the handle records for all entries.
        List<String> sourceIds = entryEntity.stream().map(m -> m.getString("billid")).distinct().collect(Collectors.toList());
        // 查询风险处理信息列表
        DynamicObject[] handResultList = BusinessDataServiceHelper.load("tctrc_handle_entity",
                "resultid,result,handleoption,handler,handler.id,time,attachmentfield",
                new QFilter("resultid", "in", sourceIds).toArray(),"time desc");
        // Grouping by resultid keeps the time-desc load order inside each list, so index 0 is the
        // newest record.
        Map<String, List<DynamicObject>> handResultMap = Arrays.stream(handResultList).collect(Collectors.groupingBy(m->m.getString("resultid")));
        // With no entries there is nothing to fill.
        if (EmptyCheckUtils.isEmpty(entryEntity)){
            return;
        }
        // Values are set between beginInit and endInit, and setDataChanged(false) afterwards
        // clears the changed flag these writes would leave.
        getModel().beginInit();
        int index = 0;
        for (DynamicObject entry: entryEntity){
            String sourceId = entry.getString("billid");
            // 设置结果列显示
            RiskListService.setResultCol(entry);
            getModel().setValue("result", entry.getString("result"),index);
            // The index is increased before any continue, so it stays aligned with the entry's row
            // position.
            index++;
            // Entries without handle records get an empty list, so no sub-entry row is added.
            List<DynamicObject> handleDetailList = handResultMap.getOrDefault(sourceId,new ArrayList<>(8));
            if (entry.get("subentryentity") instanceof DynamicObjectCollection && !CollectionUtils.isEmpty(handleDetailList)){
                DynamicObjectCollection subRowObjs = entry.getDynamicObjectCollection("subentryentity");
                DynamicObject handleDetail = handleDetailList.get(0);
                if (handleDetail == null){
                    continue;
                }
                // One sub-entry row is appended, holding the newest record's result, option and
                // handler.
                DynamicObject subRowObj = subRowObjs.addNew();
                subRowObj.set("detailresult", handleDetail.getString("result"));
                subRowObj.set("handleoption", handleDetail.getString("handleoption"));
                subRowObj.set("handler", handleDetail.get("handler"));
                DynamicObjectCollection attachmentfield = handleDetail.getDynamicObjectCollection("attachmentfield");
                // Attachments are copied only when the record has some.
                if (EmptyCheckUtils.isNotEmpty(attachmentfield)){
                    subRowObj.set("attachmentfield",attachmentfield);
                }
            }
        }
        getModel().endInit();
        getView().updateView("entryentity");
        getModel().setDataChanged(false);
    }
}

/*
 * Fills the entryentity grid of the risk handling history form when its data is created, taking
 * the filter from the form's custom parameters. A resultid parameter selects handle records of
 * type rgcl for that result. Otherwise an id parameter selects one record by its id, and with
 * neither parameter the load runs with an empty filter array. Records are loaded newest first and
 * each becomes one row, with attachments copied only onto the first row.
 */
package kd.taxc.tctrc.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

/**
 * 风险处理经过
 */
public class TctrcRiskHandleHistoryPlugin extends AbstractFormPlugin {
    private static final String BILLLISTID = "billlistap";
    /**
     * Serves both as the custom parameter key and as the handle-entity field it is matched
     * against; ID is used the same way.
     */
    private static final String RESULT_ID = "resultid";
    private static final String TYPE = "type";
    private static final String ID = "id";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        QFilter filter = null;
        if (customParams.get(RESULT_ID) != null) {
            filter =new QFilter(RESULT_ID, QCP.equals,String.valueOf(customParams.get(RESULT_ID))).and(TYPE, QCP.equals,"rgcl");
        }else if (customParams.get(ID) != null) {
            filter = new QFilter(ID, QCP.equals, Long.parseLong(String.valueOf(customParams.get(ID))));
        }
        // Sized to the filter: zero elements when no parameter was given and one otherwise, so no
        // null element is passed to load.
        QFilter[] filters= filter ==null ? new QFilter[0]:new QFilter[1];
        if (filter != null) {
            filters[0]=filter;
        }
        DynamicObject[] handResultList =    BusinessDataServiceHelper.load("tctrc_handle_entity",
                "riskresult,result,handleoption,handler,transmit,transuggestion,time,attachmentfield",
                filters,
                "time desc");
        // Stays true only until the first row is handled. The newest record's attachments are
        // copied if it has any, and that record turns the flag off whether or not it has
        // attachments, so later rows never receive attachments.
        boolean flag=true;
        for (DynamicObject handleDetail : handResultList) {
             int index = getModel().createNewEntryRow("entryentity");
             getModel().setValue("riskresult", handleDetail.getString("riskresult"),index);
             getModel().setValue("result", handleDetail.getString("result"),index);
             getModel().setValue("handleoption", handleDetail.getString("handleoption"),index);
             // The handler field takes the referenced handler's id, while transmit stores the
             // referenced record's name as plain text.
             getModel().setValue("handler", handleDetail.getLong("handler.id"),index);
             getModel().setValue("transmit", handleDetail.getString("transmit.name"),index);
             getModel().setValue("transmitoption", handleDetail.getString("transuggestion"),index);
             getModel().setValue("time", handleDetail.getDate("time"),index);
            DynamicObjectCollection attachmentfield = handleDetail.getDynamicObjectCollection("attachmentfield");
            //只有查询到了附件，且未赋过值，才进行赋附件的操作
            if (EmptyCheckUtils.isEmpty(attachmentfield)) {
                flag=false;
            }
            if (EmptyCheckUtils.isNotEmpty(attachmentfield) && flag) {
                List<Long> imgPicPkIds = attachmentfield.stream().map(v -> v.getLong("fbasedataid_id")).collect(Collectors.toList());
                getModel().setValue("attachmentfield", imgPicPkIds.toArray(new Object[0]),index);
                flag=false;
            }
        }
    }
}

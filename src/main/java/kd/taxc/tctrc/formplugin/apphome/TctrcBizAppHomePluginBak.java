/*
 * Runs the tax risk home page's date range and org field, which the home-page cards read through
 * their parent view. New data starts the range at the first date of the current year and ends it
 * now. The org picker is limited to taxpayer orgs the user has permission for. Any accepted field
 * change, and a refreshFromGridContainer custom event, makes the client grid container trigger so
 * the cards reload.
 */
package kd.taxc.tctrc.formplugin.apphome;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tctrc.business.org.TctrcTaxorgCommonBusiness;

public class TctrcBizAppHomePluginBak extends BizAppHomePlugin implements BeforeF7SelectListener {
    public static final String FIELD_START_DATE_SIGN = "daterange_startdate";
    public static final String FIELD_END_DATE_SIGN = "daterange_enddate";
    public static final String FIELD_ORG_SIGN = "org";

    @Override
    public void afterCreateNewData(EventObject e) {
        getModel().setValue(FIELD_START_DATE_SIGN, DateUtils.getFirstDateOfYear(new Date()));
        // Both dates are filled before the parent handler runs, so the cards first see this
        // default range.
        getModel().setValue(FIELD_END_DATE_SIGN, new Date());
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit org = this.getControl(FIELD_ORG_SIGN);
        // Registering here makes beforeF7Select fire whenever the org selection list opens.
        org.addBeforeF7SelectListener(this);
        super.registerListener(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (evt.getProperty().getName().equals(FIELD_ORG_SIGN)) {
            // only taxpayer orgs the user has permission for
            List<Long> orgIds = TctrcTaxorgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
            QFilter qFilter;
            // An empty permitted list still yields a filter, one that matches only an id of -1,
            // rather than leaving the picker open to every org.
            if (CollectionUtils.isEmpty(orgIds)) {
                qFilter = new QFilter("id", "=", -1L);
            } else {
                qFilter = new QFilter("id", "in", orgIds);
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Tree and list filters both get the filter so the two panes of the picker agree.
            formShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
            formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (name.equals(FIELD_START_DATE_SIGN) || name.equals(FIELD_END_DATE_SIGN)) {
            Date endDate = (Date) getModel().getValue(FIELD_END_DATE_SIGN);
            Date startDate = (Date) getModel().getValue(FIELD_START_DATE_SIGN);
            // addYear moves the start forward one year; an end later than that shows the tip and
            // returns, so neither the refresh nor the parent handler runs. An end equal to start
            // plus one year is allowed, and a null date skips the check.
            if (startDate != null && endDate != null && DateUtils.addYear(startDate, 1).compareTo(endDate) < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("时间范围差不能超过一年。",
                            "TctrcBizAppHomePlugin_0", "taxc-tctrc-formplugin", new Object[]{}));
                return;
            }
        }
        refreshView();
        super.propertyChanged(e);
    }

    private void refreshView(){
        // Sends trigger to the gridcontainerap control on the client with an empty argument map.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String,Object> dataMap = new HashMap<>(16);
        proxy.invokeControlMethod("gridcontainerap", "trigger", dataMap);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        if ("refreshFromGridContainer".equals(e.getKey())) {
            // This custom event reloads the grid container the same way a field change does,
            // before the parent handler sees the event.
            refreshView();
        }
        super.customEvent(e);
    }
}

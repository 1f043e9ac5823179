/*
 * Runs the tax risk home page, which holds a date range and an org field that the home-page cards
 * read through their parent view. On new data the range runs from the first date of the current
 * year to now. The org picker only lists taxpayer orgs the user has permission for. Each field
 * change that passes the date check asks the client grid container to trigger, so the cards reload
 * against the new values.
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

public class TctrcBizAppHomePlugin extends BizAppHomePlugin implements BeforeF7SelectListener {
    public static final String FIELD_START_DATE_SIGN = "daterange_startdate";
    public static final String FIELD_END_DATE_SIGN = "daterange_enddate";
    public static final String FIELD_ORG_SIGN = "org";

    @Override
    public void afterCreateNewData(EventObject e) {
        // The values are set before the parent handler runs, so the page opens with a range from
        // the start of the year to today.
        getModel().setValue(FIELD_START_DATE_SIGN, DateUtils.getFirstDateOfYear(new Date()));
        getModel().setValue(FIELD_END_DATE_SIGN, new Date());
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit org = this.getControl(FIELD_ORG_SIGN);
        // Hooking this plugin into the org field's picker makes beforeF7Select run each time its
        // selection list opens.
        org.addBeforeF7SelectListener(this);
        super.registerListener(e);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (evt.getProperty().getName().equals(FIELD_ORG_SIGN)) {
            // only taxpayer orgs the user has permission for
            List<Long> orgIds = TctrcTaxorgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
            QFilter qFilter;
            // With no permitted orgs the filter matches only an id of -1, so the picker still
            // carries a restriction rather than none.
            if (CollectionUtils.isEmpty(orgIds)) {
                qFilter = new QFilter("id", "=", -1L);
            } else {
                qFilter = new QFilter("id", "in", orgIds);
            }
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // The same filter goes on both the tree and the list parameters, so neither pane shows
            // orgs outside the permitted set.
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
            // Example: a start on the 15th plus one year gives the 15th a year later; an end one
            // day past that compares greater, so the tip shows and the method returns before
            // refreshing or calling the parent handler. An end exactly one year on passes. A null
            // date skips the check.
            if (startDate != null && endDate != null && DateUtils.addYear(startDate, 1).compareTo(endDate) < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("时间范围差不能超过一年。",
                        "TctrcBizAppHomePlugin_0", "taxc-tctrc-formplugin", new Object[]{}));
                return;
            }
        }
        // Changes to any other field reach this refresh as well.
        refreshView();
        super.propertyChanged(e);
    }

    private void refreshView() {
        // Calls the client method trigger on the gridcontainerap control with an empty argument
        // map; 16 is only the map's starting capacity.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> dataMap = new HashMap<>(16);
        proxy.invokeControlMethod("gridcontainerap", "trigger", dataMap);
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        if ("refreshFromGridContainer".equals(e.getKey())) {
        }
        super.customEvent(e);
    }
}

/*
 * Base class for home-page card plugins, giving them the date range and org ids to query with and
 * a way to open chosen records. Each getter reads the hosting page's model, and falls back to a
 * default when the card has no parent view, when the parent form lacks the field, or when the
 * field is empty. Subclasses pass the getters' results to their queries and hand record ids to
 * openList, which shows them in a new main tab.
 */
package kd.taxc.tctrc.formplugin.apphome;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tctrc.business.org.TctrcTaxorgCommonBusiness;
import kd.taxc.tctrc.common.util.KdToolUtils;

public class TctrcHomeCardParentPlugin extends AbstractFormPlugin {
    protected Date getStartDate() {
        // Every fallback branch below returns the first date of the current year.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return DateUtils.getFirstDateOfYear(new Date());
        } else {
            if (parentView.getModel().getProperty(TctrcBizAppHomePlugin.FIELD_START_DATE_SIGN) == null) {
                return DateUtils.getFirstDateOfYear(new Date());
            } else {
                Date startDate = (Date) parentView.getModel().getValue(TctrcBizAppHomePlugin.FIELD_START_DATE_SIGN);
                if (startDate != null) {
                    // Only a date actually held by the parent goes through getDayFirst.
                    return DateUtils.getDayFirst(startDate);
                } else {
                    return DateUtils.getFirstDateOfYear(new Date());
                }
            }
        }
    }

    protected Date getEndDate() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            // Every fallback branch below ends the range at the current moment.
            return new Date();
        } else {
            if (parentView.getModel().getProperty(TctrcBizAppHomePlugin.FIELD_END_DATE_SIGN) == null) {
                return new Date();
            } else {
                Date endDate = (Date) parentView.getModel().getValue(TctrcBizAppHomePlugin.FIELD_END_DATE_SIGN);
                if (endDate != null) {
                    // Only an end date held by the parent goes through getLastDateOfDay.
                    return DateUtils.getLastDateOfDay(endDate);
                } else {
                    return new Date();
                }
            }
        }
    }

    protected List<Long> getOrgIds() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return TctrcTaxorgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
        } else {
            // A null property means the parent form has no org field at all, so the card uses
            // every permitted taxpayer org.
            if (parentView.getModel().getProperty(TctrcBizAppHomePlugin.FIELD_ORG_SIGN) == null) {
                return TctrcTaxorgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
            }
            DynamicObjectCollection orgObjectCollection = (DynamicObjectCollection) parentView.getModel().getValue(TctrcBizAppHomePlugin.FIELD_ORG_SIGN);
            // An empty selection widens to all permitted taxpayer orgs rather than to none.
            if (CollectionUtils.isEmpty(orgObjectCollection)) {
                return TctrcTaxorgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
            } else {
                // The org field holds a multi-valued collection; each row's fbasedataid.id gives
                // one selected org id, kept in selection order.
                return orgObjectCollection.stream().map(p -> p.getLong("fbasedataid.id")).collect(Collectors.toList());
            }
        }
    }

    protected void openRiskHandleList(List<Long> ids) {
        this.openList(ids, "tctrc_handle_list");
    }

    protected void openList(List<Long> ids, String formId) {
        // A null or empty id list returns without opening anything, so callers need not check
        // first.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        // The generic bos_list form is bound to the given bill form, and the link-query pk
        // collection limits it to exactly the given ids.
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        LinkQueryPkIdCollection collection = KdToolUtils.listToLinkQueryPkidColl(ids);
        parameter.setLinkQueryPkIdCollection(collection);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }
}

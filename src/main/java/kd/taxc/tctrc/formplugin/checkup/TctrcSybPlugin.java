/*
 * After a successful checkup operation, fills the loss health check entry grid for the selected
 * tax org and date range. If the page cache flag isrecord is "true", the rows are reloaded from a
 * tctrc_loss_stateme_record saved under the cached sbbid. Otherwise the rows are computed. The
 * plugin resolves the single accounting org and loads profit statement bills for three yearly
 * windows. It sums their line amounts into one amount column per year, fills the subtotal and
 * year-over-year columns, and saves the result under that sbbid. The page cache must already hold
 * checkResult, sbbid and isrecord when the operation returns.
 */
package kd.taxc.tctrc.formplugin.checkup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tctrc.business.tdm.TdmFinanceLrbBusiness;
import kd.taxc.tctrc.business.tdm.TdmFinanceMainBusiness;
import kd.taxc.tctrc.common.checkup.FinTaxSituationUtil;
import kd.taxc.tctrc.common.checkup.HealthUtil;
import kd.taxc.tctrc.common.checkup.SybEnum;
import kd.taxc.tctrc.common.checkup.SybRowDataMatchEnum;
import kd.taxc.tctrc.common.util.DateUtils;

/**
 * 亏损健康体检表单插件
 */
public class TctrcSybPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(TctrcSybPlugin.class);

    private static final String STARTDATE = "startdate";

    private static final String ENDDATE = "enddate";

    /**
     * Period start and end field keys on the profit statement bills; they are used both for
     * filtering and for deriving each bill's year.
     */
    private static final String SKSSQQ = "skssqq";

    private static final String SKSSQZ = "skssqz";

    /**
     * Key of the entry grid being filled; afterDoOperation clears the same grid using the literal
     * "sybentity".
     */
    private static final String SYBENTITY = "sybentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Subscribes this plugin to item clicks from the toolbar whose key is toolbarap.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Reacts only to the checkup operation, and only when its result is successful. The page cache
     * must also hold checkResult equal to "true", and both dates must be set. The period column
     * header text is set before the org check, so it is updated even when no org is chosen and the
     * grid is left untouched.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess() || !"checkup".equals(args.getOperateKey())) {
            return;
        }
        String result = getPageCache().get("checkResult");
        IDataModel parentModel = this.getModel();
        if (!Boolean.TRUE.toString().equals(result) || ObjectUtils.isEmpty(parentModel.getValue(STARTDATE)) || ObjectUtils.isEmpty(parentModel.getValue(ENDDATE))) {
            return;
        }
        String sbbid = getPageCache().get("sbbid");
        String isrecord = getPageCache().get("isrecord");
        Date startDate = parentModel.getDataEntity().getDate(STARTDATE);
        Date endDate = parentModel.getDataEntity().getDate(ENDDATE);
        EntryGrid entryGrid = this.getControl(SYBENTITY);
        FinTaxSituationUtil.setPeriodColText(entryGrid, "period", startDate, endDate);
        if (ObjectUtils.isEmpty(parentModel.getValue("org"))) {
            return;
        }
        // 先删除历史分录数据
        this.getModel().deleteEntryData("sybentity");

        // The grid was just cleared, which buildEntityProject relies on: it writes each project
        // name at the loop index, assuming row i is the row it just created.
        this.buildEntity(sbbid,isrecord);
    }

    private void buildEntity(String sbbid,String isrecord) {
        if (Boolean.TRUE.toString().equals(isrecord)) {
            // sbbid comes straight from the page cache; a missing or non-numeric entry makes
            // Long.parseLong throw.
            QFilter qFilter = new QFilter("sbbid","=", Long.parseLong(sbbid));
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                    "tctrc_loss_stateme_record",
                    MetadataUtil.getAllSubFieldString("tctrc_loss_stateme_record"),
                    new QFilter[] { qFilter });
            if (dynamicObjects!=null&&dynamicObjects.length>0){
                // Every loaded record's entry rows are appended in order, so saved records sharing
                // this sbbid would all appear; saveData deletes earlier ones before saving, which
                // keeps this to one set.
                for (DynamicObject dynamicObject : dynamicObjects) {
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entryRow : dynamicObjectCollection) {
                        int row = this.getModel().createNewEntryRow(SYBENTITY);
                        this.getModel().setValue("project", entryRow.getString("project"),row);//项目
                        this.getModel().setValue("amount1", entryRow.getString("bqybtse0"),row);//本期金额0
                        this.getModel().setValue("amount2", entryRow.getString("bqybtse1"),row);//本期金额1
                        this.getModel().setValue("change2", entryRow.getString("yearonyear1"),row);//年度同比1
                        this.getModel().setValue("amount3", entryRow.getString("bqybtse2"),row);//本期金额2
                        this.getModel().setValue("change3", entryRow.getString("yearonyear2"),row);//年度同比2
                    }
                }
            }else {
                // With no saved record, the content area is hidden and the grid stays empty.
                this.getView().setVisible(false,"content");
            }
        }else {
            IDataModel parentModel = this.getModel();
            Date startDate = parentModel.getDataEntity().getDate(STARTDATE);
            Date endDate = parentModel.getDataEntity().getDate(ENDDATE);
            // Maps a calendar year to the numeric suffix of its amount column; calEntityAmount
            // matches bill years against the keys and writes to "amount" plus the value.
            Map<Integer, Integer> yearAndColMap = FinTaxSituationUtil.getYearAndColRelation(startDate);
            long taxOrgId = parentModel.getDataEntity().getDynamicObject("org").getLong("id");
            TaxResult<List<Long>> result = OrgRelationDataServiceHelper.getAccountingOrgIdByTaxcOrgId(taxOrgId);
            // If the org lookup fails or returns no data, the method returns quietly, leaving the
            // content area's visibility unchanged and the grid empty.
            if (!result.isSuccess() || result.getData() == null) {
                return;
            }
            List<Long> fromOrgs = result.getData();
            // Only exactly one accounting org is usable; zero or several hide the content area
            // rather than mixing data from different orgs.
            if (fromOrgs.size() != 1) {
                this.getView().setVisible(false,"content");
                return;
            }
            this.getView().setVisible(true,"content");
            long calOrgId = fromOrgs.get(0);

            // 获取年度内报表
            DynamicObject[] bills = getFinMainInfo(calOrgId, startDate, endDate);
            Map<String, Integer> finMainIdAndYearMap = new HashMap<>(16);
            List<String> finMainIds = new ArrayList<>(16);
            Calendar calendar = Calendar.getInstance();
            for (DynamicObject bill : bills) {
                // The calendar year of a bill's period start decides which amount column its lines
                // feed.
                calendar.setTime(bill.getDate(SKSSQQ));
                finMainIdAndYearMap.put(bill.getString("id"), calendar.get(Calendar.YEAR));
                finMainIds.add(bill.getString("id"));
            }

            // Rows must exist before calEntityAmount, because that method writes by row index.
            // calEntityChange in turn needs the finished amounts, including subtotals.
            this.buildEntityProject();

            // 计算本期金额列
            this.calEntityAmount(finMainIds, finMainIdAndYearMap, yearAndColMap);

            // 计算同比变化列
            this.calEntityChange();

            //保存当前体检数据
            saveData(sbbid);
        }
    }

    private void saveData(String sbbid) {
        DynamicObjectCollection collection = this.getModel().getEntryEntity(SYBENTITY);
        // An earlier record under this sbbid is replaced, so a replay shows one set of rows.
        DeleteServiceHelper.delete("tctrc_loss_stateme_record", new QFilter[] {new QFilter("sbbid", "=", Long.parseLong(sbbid))});
        DynamicObject mainObject = BusinessDataServiceHelper.newDynamicObject("tctrc_loss_stateme_record");
        mainObject.set("sbbid",Long.parseLong(sbbid));
        DynamicObjectCollection entryCollection = mainObject.getDynamicObjectCollection("entryentity");
        // Grid columns are copied to record fields as amount1→bqybtse0, amount2→bqybtse1,
        // change2→yearonyear1, amount3→bqybtse2, change3→yearonyear2. buildEntity reads them back
        // with the reverse mapping, so both places must change together.
        for (DynamicObject dynamic : collection) {
            DynamicObject dynamicObject = entryCollection.addNew();
            dynamicObject.set("project",dynamic.getString("project"));
            dynamicObject.set("bqybtse0",dynamic.getString("amount1"));
            dynamicObject.set("bqybtse1",dynamic.getString("amount2"));
            dynamicObject.set("yearonyear1",dynamic.getString("change2"));
            dynamicObject.set("bqybtse2",dynamic.getString("amount3"));
            dynamicObject.set("yearonyear2",dynamic.getString("change3"));
        }
        SaveServiceHelper.save(new DynamicObject[] {mainObject});
    }

    /**
     * 获取利润表主表
     */
    private DynamicObject[] getFinMainInfo(Long calOrgId, Date startDate, Date endDate) {
        // Restricts bills to the lrb template type and the resolved accounting org.
        QFilter qFilter = new QFilter("templatetype.id", "=", "lrb");
        qFilter.and("org", "=", calOrgId);
        // 年度内累计
        QFilter date1Qf = new QFilter(SKSSQQ, ">=", startDate).and(
                new QFilter(SKSSQZ, "<=", DateUtils.getLastDateOfMonth(endDate)));
        // 上年度累计
        QFilter date2Qf = new QFilter(SKSSQQ, ">=", DateUtils.addYear(startDate, -1)).and(
                new QFilter(SKSSQZ, "<=", DateUtils.getLastDateOfMonth(DateUtils.addYear(endDate, -1))));
        // 前年度累计
        QFilter date3Qf = new QFilter(SKSSQQ, ">=", DateUtils.addYear(startDate, -2)).and(
                new QFilter(SKSSQZ, "<=", DateUtils.getLastDateOfMonth(DateUtils.addYear(endDate, -2))));

        // The three period windows are ORed together and then ANDed with the template and org
        // filter, so a bill matches if it lies in any one window.
        return TdmFinanceMainBusiness.getTdmFinanceMainDetails(qFilter.and(date1Qf.or(date2Qf).or(date3Qf)), "");
    }

    /**
     * 构建分录项目
     */
    private void buildEntityProject() {
        // Row order follows SybEnum declaration order; the value returned by createNewEntryRow is
        // ignored and i is used as the row index.
        for (int i = 0; i < SybEnum.values().length; i++) {
            this.getModel().createNewEntryRow(SYBENTITY);
            this.getModel().setValue("project", SybEnum.values()[i].getName(), i);
        }
    }

    private void calEntityAmount(List<String> finMainIds, Map<String, Integer> finMainIdAndYearMap, Map<Integer, Integer> yearAndColMap) {
        QFilter filter = new QFilter("sbbid", "in", finMainIds);
        DynamicObject[] datas = TdmFinanceLrbBusiness.getTdmFinanceLrb(filter);
        // Lines with an empty Chinese report item name are dropped before matching.
        List<DynamicObject> dataCollection = Arrays.stream(datas).filter(
                p -> StringUtils.isNotEmpty(p.getString("reportitem.name.zh_CN"))).collect(Collectors.toList());
        IDataModel model = this.getModel();
        // For each year/column pair, the method first collects the ids of bills whose start year
        // equals that year. For each SybRowDataMatchEnum constant, it then sums bnljje over the
        // lines that constant matches. The total goes into that constant's row in the year's
        // column. The reduce starts at zero, so a row with no matching lines gets 0.
        yearAndColMap.forEach((k, v) -> {
            List<String> sbbIds = finMainIdAndYearMap.entrySet().stream().filter(p -> p.getValue().intValue() == k.intValue()).map(p -> p.getKey()).collect(
                    Collectors.toList());
            for (SybRowDataMatchEnum value : SybRowDataMatchEnum.values()) {
                List<DynamicObject> dataList = value.matchData(dataCollection, sbbIds);
                BigDecimal amount = dataList.stream().map(p -> p.getBigDecimal("bnljje")).reduce(BigDecimal.ZERO,
                        BigDecimal::add);
                model.setValue("amount" + v, amount, value.getRowIndex());
            }
        });
        // 计算分总项金额
        for (int i = 1; i <= 3; i++) {
            String colName = "amount" + i;
            model.setValue(colName, this.addRowAmount(colName, 1, 2), 0);
            model.setValue(colName, this.addRowAmount(colName, 4, 5), 3);
            model.setValue(colName, this.addRowAmount(colName, 7, 8, 9, 10), 6);
        }
    }

    /**
     * 以行数为key，项目为value
     */
    private Map<String, String> rowAndItemMap() {
        // Keys join a row index with a match mode word, contains or equals, and values are
        // localized report item names. The indexes 1, 2, 4, 5 and 7 to 10 are the same detail rows
        // that the subtotals add up.
        Map<String, String> map = new HashMap<>(16);
        map.put("1_contains", ResManager.loadKDString("营业收入", "TctrcSybPlugin_0", "taxc-tctrc-formplugin", new Object[0]));
        map.put("2_contains", ResManager.loadKDString("营业外收入", "TctrcSybPlugin_1", "taxc-tctrc-formplugin", new Object[0]));
        map.put("4_contains", ResManager.loadKDString("营业成本", "TctrcSybPlugin_2", "taxc-tctrc-formplugin", new Object[0]));
        map.put("5_contains", ResManager.loadKDString("营业外支出", "TctrcSybPlugin_3", "taxc-tctrc-formplugin", new Object[0]));
        map.put("7_equals", ResManager.loadKDString("销售费用", "TctrcSybPlugin_4", "taxc-tctrc-formplugin", new Object[0]));
        map.put("8_equals", ResManager.loadKDString("管理费用", "TctrcSybPlugin_5", "taxc-tctrc-formplugin", new Object[0]));
        map.put("9_equals", ResManager.loadKDString("研发费用", "TctrcSybPlugin_6", "taxc-tctrc-formplugin", new Object[0]));
        map.put("10_equals", ResManager.loadKDString("财务费用", "TctrcSybPlugin_7", "taxc-tctrc-formplugin", new Object[0]));
        map.put("11_contains", ResManager.loadKDString("投资收益", "TctrcSybPlugin_8", "taxc-tctrc-formplugin", new Object[0]));
        map.put("12_contains", ResManager.loadKDString("利润总额", "TctrcSybPlugin_9", "taxc-tctrc-formplugin", new Object[0]));
        map.put("13_contains", ResManager.loadKDString("所得税费用", "TctrcSybPlugin_10", "taxc-tctrc-formplugin", new Object[0]));
        map.put("14_contains", ResManager.loadKDString("净利润", "TctrcSybPlugin_11", "taxc-tctrc-formplugin", new Object[0]));
        return map;
    }

    /**
     * 列小项相加
     */
    private BigDecimal addRowAmount(String colName, int... rowIndex) {
        // Starts at zero and casts each cell to BigDecimal; every listed cell must hold a non-null
        // BigDecimal or the addition fails.
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (int index : rowIndex) {
            totalAmount = totalAmount.add((BigDecimal) this.getModel().getValue(colName, index));
        }
        return totalAmount;
    }

    /**
     * 计算同比变化列
     */
    private void calEntityChange() {
        int size = this.getModel().getEntryRowCount(SYBENTITY);
        for (int rowIndex = 0; rowIndex < size; rowIndex++) {
            // change2 compares amount2 with amount1, and change3 compares amount3 with amount2.
            // The earlier column of each pair is the divisor.
            for (int j = 2; j <= 3; j++) {
                String changeColName = "change" + j;
                String curAmtColName = "amount" + j;
                String preAmtColName = "amount" + (j - 1);
                BigDecimal curAmount = (BigDecimal) this.getModel().getValue(curAmtColName, rowIndex);
                BigDecimal preAmount = (BigDecimal) this.getModel().getValue(preAmtColName, rowIndex);
                // If either amount is zero, the change cell is left unset. This avoids dividing by
                // zero and leaves no figure when the later value is zero.
                if (curAmount.compareTo(BigDecimal.ZERO) == 0 || preAmount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // The difference is scaled by HealthUtil.ONEHUNDRED and divided with two decimals,
                // rounding HALF_UP. If that constant is 100, a current value of 150 against a
                // previous value of 120 gives 25.00, stored as the text "25.00%".
                BigDecimal change = curAmount.subtract(preAmount).multiply(HealthUtil.ONEHUNDRED).divide(preAmount, 2,
                        RoundingMode.HALF_UP);
                this.getModel().setValue(changeColName, change + "%", rowIndex);
            }
        }
    }

}

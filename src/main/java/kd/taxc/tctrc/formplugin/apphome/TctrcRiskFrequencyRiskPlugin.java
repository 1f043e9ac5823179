/*
 * Card that ranks risks by how many risk-handle records each has and shows at most ten of them. A
 * listbox picks the period: the current month, the host page's range from the parent getters, or
 * null for both dates. Each click re-runs initData, which queries, groups by risk number, sorts by
 * count and rewrites the entry grid. Each row keeps its records' ids joined by commas, so a
 * hyperlink click can open exactly those records in the handle list.
 */
package kd.taxc.tctrc.formplugin.apphome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tctrc.business.riskhandlelist.RiskHandleListBusiness;
import kd.taxc.tctrc.common.enums.RiskResultLevelEnum;

public class TctrcRiskFrequencyRiskPlugin extends TctrcHomeCardParentPlugin implements HyperLinkClickListener, ListboxClickListener {
    private static final String AP_LIST_BOX_SIGN = "listboxap";
    private static final String LIST_BOX_ITEM_CUR_MONTH = "curMonth";
    private static final String LIST_BOX_ITEM_TOTAL = "total";
    private static final String LIST_BOX_ITEM_ALL = "all";
    private static final String ENTRY_ENTITY_SIGN = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        // The listbox drives the period and the entry grid's hyperlinks open records; both need
        // this plugin as listener.
        Listbox listbox = this.getControl(AP_LIST_BOX_SIGN);
        listbox.addListboxClickListener(this);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY_SIGN);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initListBoxItems();
        // The first load shows the current month, the first item added to the listbox.
        initData(LIST_BOX_ITEM_CUR_MONTH);
    }

    private void initListBoxItems() {
        Listbox listbox = this.getControl(AP_LIST_BOX_SIGN);
        List<ListboxItem> items = new ArrayList<>();
        items.add(new ListboxItem(LIST_BOX_ITEM_CUR_MONTH, ResManager.loadKDString("本月", "TctrcRiskFrequencyRiskPlugin_0",
                "taxc-tctrc-formplugin", new Object[]{})));
        items.add(new ListboxItem(LIST_BOX_ITEM_TOTAL, ResManager.loadKDString("累计", "TctrcRiskFrequencyRiskPlugin_1",
                "taxc-tctrc-formplugin", new Object[]{})));
        items.add(new ListboxItem(LIST_BOX_ITEM_ALL, ResManager.loadKDString("全部", "TctrcRiskFrequencyRiskPlugin_2",
                "taxc-tctrc-formplugin", new Object[]{})));
        listbox.addItems(items);
    }

    private void initData(String listBoxItemId) {
        Date startDate = null;
        Date endDate = null;
        // The all item, and any other item id, leaves both dates null when passed to the query.
        if (listBoxItemId.equals(LIST_BOX_ITEM_CUR_MONTH)) {
            startDate = DateUtils.getFirstDateOfMonth(new Date());
            endDate = new Date();
        } else if (listBoxItemId.equals(LIST_BOX_ITEM_TOTAL)) {
            startDate = getStartDate();
            endDate = getEndDate();
        }
        // Two result-level codes are parsed to Long and passed as one list, and only the id, risk
        // name and risk number columns are fetched.
        DynamicObjectCollection dataCollection = RiskHandleListBusiness.queryRiskHandleListData(startDate, endDate,
                getOrgIds(), Arrays.asList(Long.parseLong(RiskResultLevelEnum.CALCULATE_ERROR.getCode()),
                        Long.parseLong(RiskResultLevelEnum.NON_RISK.getCode())), "id,risk.name,risk.number");

        // Records with an empty risk number are dropped; the rest are grouped into one list per
        // number.
        Map<String, List<DynamicObject>> dataMap = dataCollection.stream()
                .filter(p -> StringUtils.isNotEmpty(p.getString("risk.number")))
                .collect(Collectors.groupingBy(k -> k.getString("risk.number")));
        // Groups are sorted by size, largest first; groupingBy gives a HashMap, so groups with
        // equal counts come out in no fixed order.
        List<Map.Entry<String, List<DynamicObject>>> sortedDataEntries = dataMap.entrySet().stream()
                .sorted((p1, p2) -> Integer.compare(p2.getValue().size(), p1.getValue().size()))
                .collect(Collectors.toList());

        // Old rows are cleared first so switching the listbox replaces the grid rather than
        // appending to it.
        getModel().deleteEntryData(ENTRY_ENTITY_SIGN);

        // The bound i <= 9 allows indexes 0 to 9, ten rows at most: 12 groups fill ten rows with
        // the largest, and 3 groups fill three.
        for (int i = 0; i < sortedDataEntries.size() && i <= 9; i++) {
            int row = getModel().createNewEntryRow(ENTRY_ENTITY_SIGN);
            Map.Entry<String, List<DynamicObject>> dataEntry = sortedDataEntries.get(i);
            // Every record in a group shares one risk number, so the first record supplies the
            // name.
            getModel().setValue("riskname", dataEntry.getValue().get(0).getString("risk.name"), row);
            getModel().setValue("risknumber", dataEntry.getKey(), row);
            // Record ids 101 and 102 are stored as "101,102", which hyperLinkClick later splits
            // back apart.
            getModel().setValue("riskhandleid", String.join(",", dataEntry.getValue().stream()
                    .map(p -> p.getString("id")).collect(Collectors.toList())), row);
            getModel().setValue("riskcount", dataEntry.getValue().size(), row);
        }
    }

    @Override
    public void listboxClick(ListboxEvent event) {
        initData(event.getItemId());
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String riskHandleId = String.valueOf(getModel().getValue("riskhandleid", rowIndex));
        // Each piece is parsed back to a Long; a row always holds at least one id because a group
        // is never empty.
        List<Long> ids = Arrays.stream(riskHandleId.split(",")).map(p -> Long.parseLong(p)).collect(Collectors.toList());
        this.openRiskHandleList(ids);
    }
}

/*
 * Turns the billlistap list into a view of sampled rows. The opener supplies recordId, data and
 * recordId-fieldid parameters. initialize registers the column listener, points the list at the
 * entity of the custom data source that owns the given field ids, and limits it to the row ids
 * found in data. When the list builds its columns, every column except fseq is replaced by one
 * decimal column per field id, and the chosen entity name is cached. Both steps query
 * tctb_custom_datasource with the comma-separated field ids.
 */
package kd.taxc.tctrc.formplugin.result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumnContext;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowSortEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

/**
 * Description: 主要是实现通过数据集id过滤需要抽稿的记录
 */
public class SamplingListPlugin extends AbstractListPlugin implements CreateListColumnsListener,
        CreateListDataProviderListener, Consumer<ListRowSortEvent> {

    private static final Log LOGGER = LogFactory.getLog(SamplingListPlugin.class);

    @Override
    public void initialize() {
        BillList billlistap = this.getControl("billlistap");
        billlistap.addCreateListColumnsListener(this);
        // The entity switch and the id filter both read the custom parameters; createListColumns
        // runs later, when the list builds its columns through the listener just added.
        this.switchToRealEntity();
        this.filterData();
    }

    private void switchToRealEntity() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String recordId = (String) customParams.get("recordId");
        // The field id key is built from the record id, matching the recordId-fieldid key the
        // opening form passes.
        String fieldid = (String) customParams.get(recordId + "-fieldid");
        DynamicObjectCollection fieldList = getFieldList(recordId, fieldid);
        // 切换实体
        if (fieldList.size() > 0) {
            DynamicObject config = fieldList.get(0);
            String name = config.getString("name");
            String subname = config.getString("subname");
            String ischild = config.getString("ischild");
            // ischild equal to the string false together with a non-empty subname selects subname;
            // every other case, including a null ischild, selects name. For example, ischild false
            // and subname B give entity B.
            if ("false".equals(ischild) && StringUtils.isNotEmpty(subname)) {
                BillList billlistap = this.getControl("billlistap");
                billlistap.setEntityId(subname);
            } else {
                BillList billlistap = this.getControl("billlistap");
                billlistap.setEntityId(name);
            }
        }
    }

    private DynamicObjectCollection getFieldList(String recordId, String fieldid) {
        DynamicObjectCollection fieldList = new DynamicObjectCollection();
        // If either parameter is missing, the result is an empty collection and callers skip their
        // work; each comma-separated part of fieldid must parse as a long, or Long.parseLong
        // throws.
        if (null != recordId && null != fieldid) {
            fieldList = QueryServiceHelper.query("tctb_custom_datasource",
                    "name,subname,ischild,entryentity.fieldsubname,entryentity.id,entryentity.fieldname,entryentity.bizsubname",
                    new QFilter[]{new QFilter("entryentity.id", "in", Arrays.stream(fieldid.split(",")).map(Long::parseLong).collect(Collectors.toList()))});
        }
        return fieldList;
    }

    public void createListColumns(BeforeCreateListColumnsArgs args) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String recordId = (String) customParams.get("recordId");
        String fieldid = (String) customParams.get(recordId + "-fieldid");
        DynamicObjectCollection fieldList = getFieldList(recordId, fieldid);
        // 显示列
        if (fieldList.size() > 0) {
            // Entry rows are keyed by their id string, so buildDynamicColumn can look them up in
            // the order the ids appear in fieldid.
            Map<String, DynamicObject> collect = fieldList.stream()
                    .collect(Collectors.toMap(o -> {
                        return o.getString("entryentity.id");
                    }, Function.identity()));
            // 存在列id，则显示
            if (EmptyCheckUtils.isNotEmpty(fieldid) && EmptyCheckUtils.isNotEmpty(collect)) {
                // Only the fseq column survives; the list is cleared and refilled so the sequence
                // column comes first, followed by the dynamic columns.
                List<IListColumn> seqColumns = args.getListColumns().stream()
                        .filter(p -> "fseq".equals(p.getListFieldKey()))
                        .collect(Collectors.toList());
                args.getListColumns().clear();
                args.getListColumns().addAll(seqColumns);
                buildDynamicColumn(args, fieldid, collect);
                // The entity name is cached under entityname, chosen by the same rule as
                // switchToRealEntity.
                setCacheEntity(fieldList);
            }
        }
    }

    /**
     * 将实体缓存至页面
     *
     * @param fieldList
     */
    private void setCacheEntity(DynamicObjectCollection fieldList) {
        DynamicObject config = fieldList.get(0);
        String name = config.getString("name");
        String subname = config.getString("subname");
        String ischild = config.getString("ischild");
        if ("false".equals(ischild) && StringUtils.isNotEmpty(subname)) {
            this.getPageCache().put("entityname", subname);
        } else {
            this.getPageCache().put("entityname", name);
        }
    }

    private void buildDynamicColumn(BeforeCreateListColumnsArgs args, String fieldid, Map<String, DynamicObject> collect) {
        // 判断自定义字段id不为null
        if (EmptyCheckUtils.isNotEmpty(fieldid)) {
            // Columns follow the order of fieldid; ids without a matching entry row are skipped.
            for (String field : fieldid.split(",")) {
                DynamicObject object = collect.get(field);
                // 存在自定义字段id，在所有自定义字段id中
                if (object != null) {
                    DecimalListColumn column = new DecimalListColumn();
                    String fieldName = object.getString("entryentity.fieldname");
                    // 列名
                    column.setCaption(new LocaleString(object.getString("entryentity.bizsubname")));
                    column.setKey(fieldName);
                    column.setListFieldKey(fieldName);
                    column.setZeroShow(true);
                    // Each column reads a single field, the entry's fieldname, which is also its
                    // key.
                    column.setContext(new ListColumnContext(Collections.singletonList(fieldName), false));
                    column.setColumnOrderAndFilter(false);
                    column.setUserConfigColumnSettings(null);
                    // Width is 100 divided by the number of all ids, skipped ones included, using
                    // integer division: three ids give 33% each.
                    String width = 100 / fieldid.split(",").length + "%";
                    column.setWidth(new LocaleString(width));
                    args.getListColumns().add(column);
                }
            }
        }
    }

    public void filterData() {
        // 获取自定义参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // data is the JSON list of row maps built by the opening form; each map's id entry holds a
        // row id.
        String data = (String) customParams.get("data");
        List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonString(data, List.class);
        // 获取列表控件
        BillList billList = this.getControl("billlistap");
        FilterParameter queryFilterParameter = billList.getQueryFilterParameter();
        // 获取过滤条件内容
        List<Long> idList = new ArrayList<>(10);
        for (Map<String, String> map : list) {
            // Rows without an id are skipped, and each id is parsed as a long.
            if (StringUtils.isNotEmpty(map.get("id"))) {
                idList.add(Long.parseLong(map.get("id")));
            }
        }
        // An empty id list adds an 'id is null' condition instead of an empty in list, rather than
        // leaving the list unfiltered.
        if (CollectionUtils.isEmpty(idList)) {
            queryFilterParameter.getQFilters().add(new QFilter("id", "is null", null));
        } else {
            // The chosen ids are logged at info level on every load.
            LOGGER.info("SamplingListPlugin.idList={}", idList.toString());
            queryFilterParameter.getQFilters().add(new QFilter("id", "in", idList));
        }
    }

    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {

    }

    @Override
    public void accept(ListRowSortEvent listRowSortEvent) {
        listRowSortEvent.getSource();
    }
}

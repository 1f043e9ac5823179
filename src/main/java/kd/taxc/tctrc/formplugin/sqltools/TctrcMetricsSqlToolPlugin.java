/*
 * Builds preset-data SQL scripts from live database rows and offers them for display, preview and
 * download on an admin-only form. Two modes share the "tabap" tab: by table, where the user picks
 * a route, table and columns and getSql feeds genPreInsertSql; and by business object, where
 * doShowFields opens one field tab per entity table and getSqlByObject combines the scripts for
 * every tab. Tab page ids and the selected primary keys are kept in the page cache as comma-joined
 * strings, so the steps must run in order: pick the object, pick the rows, then generate. Preview
 * tabs opened by doQueryData can be turned back into DELETE/INSERT scripts by doExportByPreview.
 */
package kd.taxc.tctrc.formplugin.sqltools;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.FieldInfo;
import kd.bos.db.meta.MetaFactory;
import kd.bos.dc.api.model.DBObject;
import kd.bos.dc.mc.LoginMCService;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.IFormController;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.sqlscript.BatchPreInsDataScriptBuilder;
import kd.bos.sqlscript.KSQLDataType;
import kd.bos.sqlscript.PreInsDataScriptBuilder;
import kd.bos.xdb.tablemanager.meta.Column;
import kd.taxc.tctrc.common.element.ElementSqlService;
import kd.taxc.tctrc.common.entity.sql.KSQLExpTable;
import kd.taxc.tctrc.common.util.ElementUtil;
import kd.taxc.tctrc.common.util.EmptyCheckUtils;

/**
 * SQL导出工具
 */
public class TctrcMetricsSqlToolPlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(TctrcMetricsSqlToolPlugin.class);
	/**
	 * Page-cache key for the comma-joined page ids of the open data-preview tabs;
	 * doExportByPreview reads it and each new query closes the earlier tabs first.
	 */
	private static final String QUERY_DATA_PAGE_ID ="QueryDataPageId";
	private static final String TCTRC_RESOURCE_SYSTEM_TYPE = "taxc-tctrc-formplugin";
	/**
	 * Page-cache key for the comma-joined page ids of the field tabs that doShowFields opens, one
	 * per entity table; getSqlByObject walks these ids.
	 */
	private static final String MAINOBJECT_PAGEIDS ="MAINOBJECT_PAGEIDS";
	/**
	 * Page-cache key for the selected primary keys, joined by commas, with string keys
	 * single-quoted (for example 1001,'abc').
	 */
	private static final String SELECTIDS ="SELECTIDS";
	private static final String KSQLTEXT = "ksqltext";
	/**
	 * BigDecimal.equals also compares scale, so GetStr matches only a zero of scale 2 here; 0 or
	 * 0.0 take the general branch instead.
	 */
	private BigDecimal ZERO =new BigDecimal("0.00");
	private static final String WHERE = " WHERE ";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
		// Each key registered here must have a branch in click, or the click does nothing.
		this.addClickListeners("ids", "btnexportbase", "btn_querydata", "buttonap","btn_exportsql","btn_exportsqlprev");
		BasedataEdit exportobj=(BasedataEdit)this.getControl("exportobj");
		// Lets beforeF7Select limit the object picker to the chosen application.
		exportobj.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 加载数据库列表
		ComboEdit ce = (ComboEdit)this.getControl("routefield");
		// The route combo lists the account's database instances, using each instance's number as
		// the route key.
		List<ComboItem> list =new ArrayList<>();
		try {
			List<DBObject> dbInstanceList = LoginMCService.create().getDbInstanceList(RequestContext.get().getAccountId());
			if(dbInstanceList!=null) {
				for (DBObject dbObject : dbInstanceList) {
					ComboItem item = new ComboItem(new LocaleString(dbObject.getName()), dbObject.getNumber());
					list.add(item);
				}
			}
		}catch (Exception exception){
			// If the instances cannot be listed, two fixed route keys are offered so the form
			// stays usable.
			log.error(exception);
			list.add(new ComboItem(new LocaleString("tax database"), "taxc"));
			list.add(new ComboItem(new LocaleString("system database"), "basedata"));
		}
		ce.setComboItems(list);
        // 是否为导出相关基础资料而打开
        if(this.getCustomParam("exportbase") != null) {
			String pk = this.getCustomParam("exportobj");
			// The entity id passed in is loaded as a row of exportobj's base-data type, and its
			// application number is resolved to an id through getBizappidByNum.
			BasedataProp property = (BasedataProp) getModel().getDataEntityType().getProperty("exportobj");
			IDataEntityType complexType=property.getComplexType();
			DynamicObject exportObj = BusinessDataReader.loadSingle(pk, (DynamicObjectType) complexType);
			this.getModel().setValue("exportobj",exportObj);
			this.getModel().setValue("bizapp",getBizappidByNum(EntityMetadataCache.getDataEntityType(pk).getBizAppNumber()));
			String selectIds = this.getCustomParam("exportids");
			setSelectIds(selectIds);
        }
        this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT",true);
    }

    /**
     * 根据键获取自定义参数值
     */
    private <T> T getCustomParam(String key) {
        // Unchecked cast: the caller's target type decides T, so a wrong type fails with
        // ClassCastException at the call site, not here.
        return (T)this.getView().getFormShowParameter().getCustomParam(key);
    }

	/**
	 * 根据标识查询应用id
	 */
	private static String getBizappidByNum(String bizAppNumber) {
		QFilter bizappidQfilter=new QFilter("number","=",bizAppNumber);
		// Looks up the development-portal application whose number matches; if none matches it
		// returns null, and the bizapp field is then set to null.
		DynamicObjectCollection bizappObj = QueryServiceHelper.query("bos_devportal_bizapp", "id", new QFilter[]{bizappidQfilter});
		if(bizappObj == null || bizappObj.size() == 0){
			return null;
		}
		return bizappObj.get(0).getString("id");
	}

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.deleteTextClearButton("ids");
		// In exportbase mode the field tabs are rebuilt and the ids are applied again afterwards,
		// because doShowFields ends by clearing "ids" and the SELECTIDS cache. Only the by-object
		// tab stays visible.
		if(this.getCustomParam("exportbase") != null) {
			this.doShowFields();
			this.setSelectIds(this.getCustomParam("exportids"));
			Tab tab = this.getControl("tabap");
			tab.activeTab("tabpagebyobject");
			this.getView().setVisible(Boolean.FALSE,"tabpagebytable");
		}
		// Runs on every bind so that the batch-size field's visibility matches the current
		// genbatchsql value.
		this.showBatchSize();
    }
    
	/**
	 * 删除清除按钮
	 */
	private void deleteTextClearButton(String buttonKey) {
	    // Sends a metadata patch {item: {showClearButton: false}} to the client, so the "ids"
	    // field can only be changed through its click-opened picker.
	    Map<String, Object> editor = new HashMap<>();
	    Map<String, Object> item = new HashMap<>();
	    editor.put("showClearButton", false);
	    item.put("item", editor);
	    this.getView().updateControlMetadata(buttonKey, item);
	}

    @Override
    public void click(EventObject e) {
        Control control = (Control) e.getSource();
        
        switch(control.getKey()) {
        case "buttonap":
			this.doButtonap();
            break;
        case "ids":
        	this.doSelectIds();
			break;
        case "btnexportbase":
			this.doShowExportBase();
			break;
        case "btn_exportsql":
        	this.doExportBySql();
			break;
		case "btn_exportsqlprev":
			this.doExportByPreview();
			break;
		case "btn_querydata":
			this.doQueryData();
			break;
        }
    }
	
	private void doQueryData() {
		// Querying runs real SQL against the route, so only administrators may do it; this check
		// runs before the current tab decides the mode.
		if(!this.checkAdminUser()) return;
		Tab tab = this.getView().getControl("tabap");
		if("tabpagebyobject".equals(tab.getCurrentTab())) {
			this.doQueryDataByObject();
		}else {
			this.doQueryDataBysql();
		}
	}


	/**
	 * 查询SQL数据服务。
	 */
	private void doQueryDataBysql() {
		Map<String, Object> map = getSql();
		// getSql returns an empty map, never null, after it has shown a validation error, so both
		// cases stop here.
		if(map == null || map.isEmpty()) return;

		String pageIdsInCache = this.getView().getPageCache().get(QUERY_DATA_PAGE_ID);
		if(StringUtils.isNotBlank(pageIdsInCache)) {
			// Closes the preview tabs from the last query so that QUERY_DATA_PAGE_ID only ever
			// refers to tabs that are still open.
			this.closeTabClientAction(Arrays.asList(pageIdsInCache.split(",")));
		}
		String executorsql = (String)map.get("executorsql");
		String tablename = (String)map.get("tablename");
		String routefield = (String)this.getModel().getValue("routefield");
		String textareafield = (String)this.getModel().getValue("textareafield");
		FormShowParameter formShowParameter=new FormShowParameter();
		// Opens a preview tab that runs executorsql on the chosen route; it keeps its table, route
		// and field list as custom parameters, which genInsertSQLByPreview reads back later.
		formShowParameter.setFormId("bos_exppreins_data");
		formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
		formShowParameter.getOpenStyle().setTargetKey("tabdata");
		formShowParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
		formShowParameter.setCustomParam("fields",textareafield);
		formShowParameter.setCustomParam("executorsql",executorsql);
		formShowParameter.setCustomParam("routefield",routefield);
		formShowParameter.setCustomParam("tablename",tablename);
		formShowParameter.setCaption(tablename);
		this.getView().showForm(formShowParameter);
		// Only one page id is stored in by-table mode, so a later doExportByPreview covers this
		// single tab.
		this.getView().getPageCache().put(QUERY_DATA_PAGE_ID, formShowParameter.getPageId());
	}
	
	/**
	 * 按对象查询数据
	 */
	private void doQueryDataByObject() {

		Map<String, Object> map = getSqlByObject();
		if(map == null || map.isEmpty()) return;

		String pageIdsInCache = this.getView().getPageCache().get(QUERY_DATA_PAGE_ID);
		if(StringUtils.isNotBlank(pageIdsInCache)) {
			this.closeTabClientAction(Arrays.asList(pageIdsInCache.split(",")));
		}
		// The three lists run in parallel, with entry i for the i-th generated table, so index i
		// picks that table's query, column list and name.
		List<String> execSqlList = (List<String>) map.get("execSqlList");
		List<String> selectFieldsList = (List<String>) map.get("selectFieldsList");
		List<String> tables = (List<String>) map.get("tables");
		String tablename = (String)map.get("tablename");
		// Every table of the object is read through the main entity's route key, because tablename
		// here holds the entity id.
		String routefield = EntityMetadataCache.getDataEntityType(tablename).getDBRouteKey();
		StringBuilder pageIds = new StringBuilder();
		for (int i = 0; i < execSqlList.size(); i++) {
			String executorsql = execSqlList.get(i);
			String selectFields = selectFieldsList.get(i);
			FormShowParameter formShowParameter=new FormShowParameter();
			formShowParameter.setFormId("bos_exppreins_data");
			formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
			formShowParameter.getOpenStyle().setTargetKey("tabdata");
			formShowParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
			formShowParameter.setCustomParam("fields",selectFields);
			formShowParameter.setCustomParam("executorsql",executorsql);
			formShowParameter.setCustomParam("routefield",routefield);
			formShowParameter.setCustomParam("tablename",tables.get(i));
			formShowParameter.setCaption(tables.get(i));
			this.getView().showForm(formShowParameter);
			// The ids carry a trailing comma; split drops the trailing empty element, and
			// closeTabClientAction skips blank ids anyway.
			pageIds.append(formShowParameter.getPageId()).append(",");
		}
		this.getView().getPageCache().put(QUERY_DATA_PAGE_ID, pageIds.toString());
	}
    
	/**
	 * 生成预置数据SQL
	 */
	private void doButtonap() {
		Tab tab = this.getView().getControl("tabap");
		if("tabpagebyobject".equals(tab.getCurrentTab())) {
			this.execScriptByObject();
		}else {
			this.execScript();
		}
	}

	/**
	 * 按对象生成预置数据SQL
	 */
	private void execScriptByObject() {
		// Same admin check as checkAdminUser, but done inline.
		boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
		if(!isAdmin){
			this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有权限使用该功能。","TctrcMetricsSqlToolPlugin_4", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
			return;

		}
		Map<String, Object> map = getSqlByObject();
		if(map == null) return;

		String sqlList = (String)map.get("sql");
		CodeEdit codeSQLShow = (CodeEdit)this.getView().getControl(KSQLTEXT);
		// Scripts longer than 100000 characters are cut for display; the download in doExportBySql
		// regenerates the full script.
		if (sqlList.length() > 100000) {
			codeSQLShow.setText(
					String.format(ResManager.loadKDString("脚本太大，将被截断展示，完整脚本内容可勾选【下载SQL文件】导出后查看%1$s%2$s","TctrcMetricsSqlToolPlugin_3", "bos-devportal-plugin", new Object[0]),
							System.lineSeparator(), sqlList.substring(0, 100000)));
		} else {
			codeSQLShow.setText(sqlList);
		}
	}

	/**
	 * 获取按照对象生成的预置数据SQL
	 */
	private Map<String, Object> getSqlByObject() {
		Object exportobj = this.getModel().getValue("exportobj");
		if(exportobj == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择需要导出的业务对象。","TctrcMetricsSqlToolPlugin_5", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
			return null;
		}
		String mainPageIds = this.getView().getPageCache().get(MAINOBJECT_PAGEIDS);
		// MAINOBJECT_PAGEIDS is only filled by doShowFields, so an object whose field tabs were
		// never opened stops here.
		if(StringUtils.isBlank(mainPageIds)) {
			this.getView().showErrorNotification(ResManager.loadKDString("至少选择一个需要导出的表。","TctrcMetricsSqlToolPlugin_6", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
			return null;
		}
		String selectIds = this.getView().getPageCache().get(SELECTIDS);
		if(StringUtils.isBlank(selectIds)) {
			this.getView().showErrorNotification(ResManager.loadKDString("至少一条数据。","TctrcMetricsSqlToolPlugin_7", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
			return null;
		}
		StringBuilder sqlList=new StringBuilder();
		String[] pageIds = mainPageIds.split(",");
		List<String> execSqlList=new ArrayList<>(6);
		List<String> selectFieldsList=new ArrayList<>(6);
		List<String> tables=new ArrayList<>(6);
		int count=0;
		// This reads the same cache value as selectIds above; it is passed through to
		// KSQLExpTable.getWhere, which builds the filter for each table.
		String ids = this.getView().getPageCache().get(SELECTIDS);
		List<Map<String, Object>> list=new ArrayList<>();
		for (String pageId : pageIds) {
			// Appends to the shared builder and lists; a page whose view has been closed returns
			// null and adds nothing, yet still counts.
			genInsertSQLByPageId(sqlList, pageId, execSqlList, selectFieldsList, tables,list,ids);
			count++;
		}
		// count equals the number of split page ids, which is at least one after the blank check
		// above, so in practice the empty-output check below is what reports that nothing was
		// exported.
		if(count==0) {
			this.getView().showErrorNotification(ResManager.loadKDString("至少选择一个需要导出的表。","TctrcMetricsSqlToolPlugin_6", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
			return null;
		}
		if(sqlList.length() == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("没有需要导出数据，请检查。","TctrcMetricsSqlToolPlugin_8", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
			return null;
		}
		Map<String, Object> map=new HashMap<>(6);
		map.put("sql", sqlList.toString());
		// Collects each table's long-text payload under "xml" so doExportBySql can download them
		// next to the script.
		map.put("xml",list.stream().map(v->v.get("xml")).collect(Collectors.toList()));
		Object id = ((DynamicObject)exportobj).get("id");
		// The object's entity id stands in as tablename; doQueryDataByObject uses it to look up
		// the route, and doExportBySql uses it in the default file name.
		map.put("tablename", String.valueOf(id));
		map.put("tables", tables);
		map.put("execSqlList", execSqlList);
		map.put("selectFieldsList", selectFieldsList);
		return map;
	}

	/**
	 * 按字段页签生成对应表的预置数据SQL
	 */
	private List<Map<String, Object>> genInsertSQLByPageId(StringBuilder sqlList,String pageId,List<String> execSqlList,List<String> selectFieldsList,List<String> tables,List<Map<String, Object>> list,String ids) {
		// The field tab is fetched without plugins; only its custom parameters are read, to find
		// which entity table it shows.
		IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
		if(view == null)
			return null;
		DynamicObject exportobj = (DynamicObject)this.getModel().getValue("exportobj");
		String mainEntityId = exportobj.getString("id");
		String entityId = (String)view.getFormShowParameter().getCustomParam("entityid");
		String parentEntityId = (String)view.getFormShowParameter().getCustomParam("parententityid");
		Map<String, StringBuilder> mapSelectField=new HashMap<>(16);
		KSQLExpTable ksqlExpTable=new KSQLExpTable(mainEntityId,parentEntityId,entityId);
		List<KSQLExpTable.Field> fields = ksqlExpTable.getFields();
		for (KSQLExpTable.Field field : fields) {
			// Fields are grouped by table group, with a null group mapped to "", so each physical
			// table (the main one or one with a suffix) gets its own SELECT list.
			StringBuilder selectFields = mapSelectField.computeIfAbsent(field.getTableGroup()==null?"":field.getTableGroup(), k -> new StringBuilder());
			selectFields.append(field.getFieldName()).append(",");
		}
		String where = ksqlExpTable.getWhere(ids);
		// A blank where clause from KSQLExpTable means no rows apply, so no script is produced for
		// this tab.
		if(StringUtils.isNotBlank(where)) {
			for (Map.Entry<String, StringBuilder> kv : mapSelectField.entrySet()) {
				StringBuilder selectFields = kv.getValue();
				if(selectFields.length() > 0) {
					// Drops the trailing comma from the list built above, e.g. "fid,fnumber,"
					// becomes "fid,fnumber".
					selectFields.deleteCharAt(selectFields.length() - 1);
					String tableName=getTableName(ksqlExpTable.tableName(), kv.getKey());
					String tableWhere = where;
					// Tables ending in _L keep one row per locale; only zh_CN rows are exported,
					// as in getSql.
					if(tableName.endsWith("_L") || tableName.endsWith("_l"))
						tableWhere += " and flocaleid='zh_CN'";
					// No ORDER BY; the last argument is the description passed to the builder,
					// made of the route key, the base table name and the selected ids.
					Map<String, Object> map = genPreInsertSql(ksqlExpTable.getDbRouteKey(), tableName, selectFields.toString(), tableWhere, "", ksqlExpTable.getDbRouteKey()+" "+ksqlExpTable.tableName()+ids);
					//处理一些特殊的修复脚本。
					this.exportsqlForSpecial(tableName, map);
					// Special post-processing runs before the zero normalisation, and both change
					// the map's "sql", which is then appended to the combined script.
					String sql = this.handleSql(map);
					sqlList.append(sql);
					execSqlList.add((String)map.get("executorsql"));
					selectFieldsList.add(selectFields.toString());
					tables.add(tableName);
					list.add(map);
				}
			}
		}
		return list;
	}

	/**
	 * 处理元数据特殊处理：
	 * 对 t_tdm_element_info 和 t_tctrc_risk_definition，将脚本中含 ${ 的要素键替换为映射值。
	 */
	private void scriptPostProcessor(Map<String, Object> map,String tableName){
		// Only these two tables get the substitution, and only when cgnexportsql is ticked (see
		// exportsqlForSpecial).
		if("t_tdm_element_info".equals(tableName)
				|| "t_tctrc_risk_definition".equals(tableName)
		){
			Map<String, String> stringMap = ElementUtil.getCodeNameMappings(ElementSqlService.queryAllEnableEleInfoMap());
			Map<String, String> result=new HashMap<>();
			// Keeps only mapping keys that contain the ${ placeholder marker; each of those keys
			// is then replaced throughout the script by its mapped value.
			stringMap.forEach((key1, value1) -> {
				if (key1.contains("${")) {
					result.put(key1, value1);
				}
			});
			String sql=(String)map.get("sql");
			for (Map.Entry<String, String> entry : result.entrySet()) {
				String key =entry.getKey();
				String value =entry.getValue();
				sql=sql.replace(key, value);
			}
			// Writes the changed script back so that handleSql and the callers see the substituted
			// text.
			map.put("sql",sql);
		}
	}

	private void execScript() {
		boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
		if(!isAdmin){
			this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有权限使用该功能。","TctrcMetricsSqlToolPlugin_4", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
			return;
		}
		// On a validation error getSql returns an empty map, so "sql" is null and the method
		// returns below.
		Map<String, Object> map = getSql();
		String sql = (String)map.get("sql");
		if(sql == null) return;
		CodeEdit codeSQLshow = (CodeEdit)this.getView().getControl(KSQLTEXT);
		boolean isEnable=true;
		// Over 100000 characters the editor shows a cut script with a notice and is disabled, so
		// the cut text cannot be edited; shorter scripts leave it enabled.
		if (sql.length() > 100000) {
			codeSQLshow.setText(String.format(ResManager.loadKDString("脚本太大，将被截断。%1$s%2$s", "TctrcMetricsSqlToolPlugin_16","bos-devportal-plugin", new Object[0]), System.lineSeparator(), sql.substring(0, 100000)));
			isEnable=Boolean.FALSE;
		} else {
			codeSQLshow.setText(sql);
		}
		this.getView().setEnable(isEnable,KSQLTEXT);
	}

	/**
	 * 获取按照表生成的预置数据脚本
	 */
	private Map<String, Object> getSql() {
		String textfield = (String)this.getModel().getValue("textfield");
		String routefield = (String)this.getModel().getValue("routefield");
		String tablename = (String)this.getModel().getValue("tablename");
		String wherefield = (String)this.getModel().getValue("wherefield");
		String orderfield = (String)this.getModel().getValue("orderfield");
		
		// Errors return an empty map rather than null; callers test isEmpty or check for a null
		// "sql".
		if(StringUtils.isBlank(routefield)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择数据库。","TctrcMetricsSqlToolPlugin_0", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
			return Collections.emptyMap();
		}
		routefield = routefield.trim();

		if(StringUtils.isBlank(tablename)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请指定表名。","TctrcMetricsSqlToolPlugin_1", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
			return Collections.emptyMap();
		}
		String textareafield = (String)this.getModel().getValue("textareafield");
		if(StringUtils.isBlank(textareafield)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请指定字段名。","TctrcMetricsSqlToolPlugin_2", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
			return Collections.emptyMap();
		}
		// Locale (_L) tables export only zh_CN rows; an existing where clause is combined with
		// "and", e.g. "fid>0" becomes "fid>0 and flocaleid='zh_CN'".
		if(tablename.endsWith("_L") || tablename.endsWith("_l"))
			wherefield = StringUtils.isBlank(wherefield) ? "flocaleid='zh_CN'" : wherefield + " and flocaleid='zh_CN'";

		// textfield is passed as the builder's description argument.
		Map<String, Object> map = genPreInsertSql(routefield, tablename, textareafield, wherefield, orderfield, textfield);
		//处理一些特殊的修复脚本。
		this.exportsqlForSpecial(tablename, map);
		String sql = this.handleSql(map);
		map.put("sql", sql);
		map.put("tablename", tablename);

		return map;
	}

	/**
	 * 脚本的特殊处理
	 */
	private String handleSql(Map<String, Object> map) {
		String sql = (String)map.get("sql");
		if(EmptyCheckUtils.isNotEmpty(sql)) {
			//将科学计数法表示的零值替换为普通小数
			sql = sql.replace("0E-10", "0.0000000000");
		}
		return sql;
	}

	/**
	 * 对特殊修复脚本的处理。
	 */
	private void exportsqlForSpecial(String tablename, Map<String, Object> map) {
		//处理一些特殊的修复脚本。
		Object cgnexportsql = this.getModel().getValue("cgnexportsql");
		// String.valueOf turns a null checkbox value into "null", so parseBoolean gives false and
		// the processing is skipped.
		if(Boolean.parseBoolean(String.valueOf(cgnexportsql))) {
			this.scriptPostProcessor(map, tablename);
		}
	}

	/**
	 * 获取字段并去掉首尾逗号。
	 */
	private String getSelectfieldStr(){
		// Strips at most one leading and one trailing comma, e.g. ",a,b," becomes "a,b"; inner
		// empty entries such as "a,,b" are kept.
		String selectField = (String)this.getModel().getValue("selectfield");
		if(StringUtils.isNotEmpty(selectField)) {
			if(selectField.startsWith(",")) {
				selectField = selectField.substring(1);
			}
			if(selectField.endsWith(",")) {
				selectField = selectField.substring(0, selectField.length()-1);
			}
		}
		return selectField;
	}
	
	private Map<String, Object> genPreInsertSql(String dbRouteKey, String tableName, String selectFields, String wherefield, String orderfield, String desc) {
		// Unboxing assumes genbatchsql and batchsize have values; batchSize is used only when
		// batch mode is on.
		boolean genBatchSql  = (Boolean)this.getModel().getValue("genbatchsql");
		int batchSize = (Integer)this.getModel().getValue("batchsize");
		PreInsDataScriptBuilder builder = new PreInsDataScriptBuilder();
		try {
			Map<String, Object> map;
			if(genBatchSql) {
				BatchPreInsDataScriptBuilder batchBuilder = new BatchPreInsDataScriptBuilder(batchSize);
				// Both builders return a map that callers read for "sql" and "executorsql", and
				// for "xml" in by-object mode.
				map = batchBuilder.genInsertSQLScript(DBRoute.of(dbRouteKey), tableName, selectFields, wherefield, orderfield, desc);
			}else {
				map = builder.genInsertSQLScript(DBRoute.of(dbRouteKey), tableName, selectFields, wherefield, orderfield, desc);
			}
			return map;
		}catch (Exception e) {
			// Any builder failure is rethrown as a business exception whose message carries the
			// cause's message.
			throw  new KDBizException(e, BosErrorCode.bOS,String.format("TctrcMetricsSqlToolPlugin Error:%s.", e.getMessage()));
		}
	}

	
	private void exportFile(InputStream ins, String sqlFileName) {
		// Stores the stream in the temporary file cache under the given name with a timeout of
		// 5000, then has the client open the download URL.
		String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins, 5000);
		this.getView().openUrl(url);
	}
	

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String val = e.getProperty().getName();
		// Each field change refreshes what depends on it: route → table list, table → column list,
		// object → field tabs.
		switch(val) {
		case "exportobj":
			this.doShowFields();
			break;
		case "genbatchsql":
			this.showBatchSize();
			break;
		case "routefield":
			this.routefieldChange(e);
			break;
		case "tablename":
			this.tablenameChange(e);
			break;
		case "exportmodel":
			this.exportmodelChange(e);
			break;
		case "bizapp":
			this.bizappChange(e);
			break;
		case "selectfield":
			this.selectfieldChange(e);
			break;
		}
	}

	/**
	 * 字段名称变更
	 */
	private void selectfieldChange(PropertyChangedArgs e) {
		String textareafield = this.getSelectfieldStr();
		// The multi-select value is copied, without its edge commas, into textareafield, which
		// getSql and the preview use as the column list.
		this.getModel().setValue("textareafield", textareafield);
	}

	/**
	 * 应用变化
	 */
	private void bizappChange(PropertyChangedArgs e) {
		// A new application makes the chosen object and its row selection stale, so both are
		// cleared.
		this.getModel().setValue("exportobj", "");
		this.getModel().setValue("ids", "");
	}
	
	/**
	 * 导出模式变化
	 */
	private void exportmodelChange(PropertyChangedArgs e) {
		Tab tab = this.getControl("tabap");
		// The new exportmodel value must equal a TabPage key; that page is selected and enabled
		// and every other page is disabled.
		ChangeData changeData = e.getChangeSet()[0];
		tab.selectTab((String)changeData.getNewValue());
		List<Control> items = tab.getItems();
		for (Control control : items) {
			if(control instanceof TabPage) {
				if(!control.getKey().equals(changeData.getNewValue()))
					this.getView().setEnable(Boolean.FALSE,control.getKey());
				else
					this.getView().setEnable(Boolean.TRUE,control.getKey());
			}
		}
		this.getView().updateView("tabap");
	}
    
    /**
     * 表名变化的时候显示字段
     */
    private void tablenameChange(PropertyChangedArgs e) {
    	// Columns are read from the table metadata of the current route; an empty table name
    	// leaves the column combo empty.
    	String tablename = (String)e.getChangeSet()[0].getNewValue();
    	List<ComboItem> comboItems = new ArrayList<>(6);
    	if(StringUtils.isNotEmpty(tablename)) {
    		String routefield = (String)this.getModel().getValue("routefield");
    		String dbRouteKey = routefield.trim();
    		DBRoute dbRoute = DBRoute.of(dbRouteKey);
    		List<Column> columns =  MetaFactory.getMeta(DB.getDBType(dbRoute)).queryColumns(dbRoute, tablename);
    		for (int i = 0; i < columns.size(); i++ ) {
    			Column column = columns.get(i);
    			ComboItem item = new ComboItem();
    			item.setValue(column.getColumnName());
    			item.setCaption(new LocaleString(column.getColumnName()));
    			comboItems.add(item);
    		}
    	}
        ComboEdit selectfieldedit = this.getView().getControl("selectfield");
        selectfieldedit.setComboItems(comboItems); 
    	
    	// Clears the earlier column choice, since it belonged to the previous table.
    	this.getModel().setValue("selectfield", "");
    }

	/**
	 * 数据库变化的时候显示表
	 */
	private void routefieldChange(PropertyChangedArgs e) {
		String dbRouteKey = (String)e.getChangeSet()[0].getNewValue();
		ComboEdit tablename = this.getView().getControl("tablename");
		List<ComboItem> comboItems = new ArrayList<>(6);
		if(StringUtils.isNotEmpty(dbRouteKey)) {
			dbRouteKey = dbRouteKey.trim();
			// KSQL_USERTABLES is read on the chosen route to fill the table combo in name order;
			// blank names are skipped.
			String sql = "SELECT KSQL_TABNAME FROM KSQL_USERTABLES order by KSQL_TABNAME";
			List<String> tableList  = DB.query(DBRoute.of(dbRouteKey), sql, resultSet -> {
				List<String> fids = new ArrayList<>(resultSet.getFetchSize());
				while (resultSet.next()) {
					String table = resultSet.getString(1);
					if(StringUtils.isNotBlank(table)) {
					   fids.add(resultSet.getString(1));
					}
				}
				return fids;
			});
			for (String table : tableList) {
				ComboItem item = new ComboItem();
				item.setValue(table);
				item.setCaption(new LocaleString(table));
				comboItems.add(item);
			}
		}
		tablename.setComboItems(comboItems);

		// Clears the earlier table, since it may not exist on the new route.
		this.getModel().setValue("tablename", null);
	}
	
    private void showBatchSize(){
	  boolean genBatchSql  = (Boolean)this.getModel().getValue("genbatchsql");
	  this.getView().setVisible(genBatchSql, "batchsize");
    }
    
    /**
     * 关闭TAB页
     */
    private void closeTabClientAction(List<String> pageIds) {
		// Builds one {pageId} entry per non-blank id and sends them as a single closeWindow client
		// action.
		if(pageIds.isEmpty()) return;
		List<Map<String, String>> tabListClose=new ArrayList<>(10);
		for (String pageId : pageIds) {
			if(StringUtils.isNotBlank(pageId)) {
				Map<String, String> arg=new HashMap<>();
				arg.put("pageId", pageId);
				tabListClose.add(arg);
			}
		}
	    IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
	    clientViewProxy.addAction("closeWindow",tabListClose);
    }
    
    /**
     * 按对象显示字段
     */
    private void doShowFields() {
		DynamicObject exportobj = (DynamicObject)this.getModel().getValue("exportobj");
		if(exportobj == null)
			return;
		String entityId = exportobj.getString("id");
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
		
		// Closes the previous object's field tabs before opening new ones, so the cache never
		// holds ids of closed tabs.
		String pageIdsInCache = this.getView().getPageCache().get(MAINOBJECT_PAGEIDS);
		if(StringUtils.isNotBlank(pageIdsInCache)) {
			this.closeTabClientAction(Arrays.asList(pageIdsInCache.split(",")));
		}
		
		StringBuilder pageIds = new StringBuilder();
		Map<String, IDataEntityType> allEntities = new LinkedHashMap<>(16);
		// LinkedHashMap keeps the entity order from metadata, so tabs open main entity first;
		// multi-base-data properties are added under their property name because their item types
		// have their own tables.
		allEntities.putAll(dataEntityType.getAllEntities());
		for (IDataEntityProperty property : dataEntityType.getProperties()) {
			if(property instanceof MulBasedataProp) {
				//动态对象类型
				allEntities.put(property.getName(), ((MulBasedataProp) property).getItemType());
			}
		}
		allEntities.forEach((k , v) -> {
			// Only entities with a table alias get a tab; the caption uses the entity's display
			// name, or the main type's property of the same name when the entity has none,
			// followed by the table name.
			String tableName = v.getAlias();
			if(StringUtils.isNotBlank(tableName)) {
				String caption;
				if(v.getDisplayName() == null) {
					caption = dataEntityType.getProperty(v.getName()).getDisplayName().toString();
				}
				else {
					caption = v.getDisplayName().toString();
				}
				caption += "（" + tableName + "）";
				String pageId = this.doShowTab(dataEntityType.getName(), v.getParent() == null ? "" : v.getParent().getName() , k, caption);
				pageIds.append(pageId).append(",");
			}
			for(IDataEntityProperty property : v.getProperties()) {
				// Multilingual properties keep their text in a separate table, which gets its own
				// tab whose parent is the owning entity.
				if(property instanceof DynamicLocaleProperty) {
					//动态对象类型
					IDataEntityType itemType = ((DynamicLocaleProperty)property).getItemType();
					tableName = itemType.getAlias();
					if(StringUtils.isNotBlank(tableName)) {
						String caption = property.getParent().getDisplayName().toString() + "（" + tableName + "）";
						String pageId = this.doShowTab(dataEntityType.getName(), v.getName(), property.getName(), caption);
						pageIds.append(pageId).append(",");
					}
				}
			}
		});
		// No table alias was found anywhere, so the cache is emptied to stop getSqlByObject from
		// using the old tabs.
		if(pageIds.length() == 0) {
			this.getView().getPageCache().put(MAINOBJECT_PAGEIDS, "");
			this.getView().showErrorNotification(ResManager.loadKDString("该对象没有维护实体表名。","TctrcMetricsSqlToolPlugin_9", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
			return;
		}
		this.getView().getPageCache().put(MAINOBJECT_PAGEIDS, pageIds.toString());
	    // A new object makes the earlier row selection meaningless, so both the field and the
	    // cache are reset.
	    this.getModel().setValue("ids",  "");
	    this.getView().getPageCache().put(SELECTIDS, null);
    }
    
    
    private String doShowTab(String mainEntityId, String parentEntityId, String  entityPropId, String caption) {

		FormShowParameter formShowParameter=new FormShowParameter();
		// The field tab keeps the main entity, the parent entity and the entity key as custom
		// parameters; genInsertSQLByPageId reads them to build a KSQLExpTable.
		formShowParameter.setFormId("bos_exppreins_fields");
		formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
		formShowParameter.getOpenStyle().setTargetKey("tabfields");
		formShowParameter.setParentFormId(this.getView().getFormShowParameter().getFormId());
		formShowParameter.setCaption(caption);
		formShowParameter.setCustomParam("mainentityid",mainEntityId);
		formShowParameter.setCustomParam("parententityid",parentEntityId);
		formShowParameter.setCustomParam("entityid",entityPropId);
		formShowParameter.setCustomParam("caption",caption);
		this.getView().showForm(formShowParameter);
		return formShowParameter.getPageId();
	}
    
    private String getTableName(String tableName, String tableGroup) {
    	// A blank group means the base table; otherwise the group is a suffix, e.g. ("t_x", "a")
    	// gives "t_x_a".
    	if(StringUtils.isBlank(tableGroup)) return tableName;
    	
    	return tableName + "_" + tableGroup;
    }
    
	/**
	 * 打开选择对象界面。
	 */
	private void doSelectIds() {
		DynamicObject exportobj = (DynamicObject)this.getModel().getValue("exportobj");
		if(exportobj == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择导出对象。","TctrcMetricsSqlToolPlugin_10", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
			return;
		}
		String entityId = exportobj.getString("id");
		// Opens the object's list as a picker (arguments as the platform helper defines them); the
		// result comes back to closedCallBack under the action id "selectids".
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(entityId, true, 2, true);
	    listShowParameter.setCloseCallBack(new CloseCallBack(this, "selectids"));
		String ids = this.getView().getPageCache().get(SELECTIDS);
		if(ids != null) {
			// Quotes around string keys are stripped before the earlier selection is preselected,
			// e.g. "1,'abc'" becomes rows "1" and "abc".
			ids = ids.replace("'", "");
			listShowParameter.setSelectedRows(ids.split(","));
		}
	    this.getView().showForm(listShowParameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if ("selectids".equals(closedCallBackEvent.getActionId())) {
			if(closedCallBackEvent.getReturnData() != null) {
				StringBuilder s = new StringBuilder();
				ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
				// Numeric keys are written bare and all others single-quoted, so rows 1001 and abc
				// become "1001,'abc'", ready for SQL IN lists.
				for(ListSelectedRow row: rows) {
					Object primaryKeyValue = row.getPrimaryKeyValue();
					if (primaryKeyValue instanceof Number) {
						s.append(primaryKeyValue).append(",");
					} else {
						s.append("'").append(primaryKeyValue).append("',");
					}
				}
				// An empty selection leaves the earlier ids unchanged.
				if(s.length() > 0)
					this.setSelectIds(s.substring(0, s.length() - 1));
			}
		}
	}
	

	
	private void setSelectIds(String selectIds) {
		this.getPageCache().put(SELECTIDS, selectIds);
		this.getModel().setValue("ids", selectIds);
		DynamicObject exportobj = (DynamicObject)this.getModel().getValue("exportobj");
		// Groups the base data that the selected rows refer to by base-data entity, and offers
		// each group in cmbbasedata as "display name(count)".
		KSQLExpTable ksqlExpTable=new KSQLExpTable(exportobj.getString("id"));
		// Assumes exportobj is set; splitting keeps the quotes on string keys.
		Map<String, Set<Object>> mapBaseData = ksqlExpTable.getBaseDataIds(selectIds.split(","));
		List<ComboItem> itemList=new ArrayList<>(16);
		mapBaseData.forEach((k,v)->{
			MainEntityType baseDataEntityType = EntityMetadataCache.getDataEntityType(k);
			ComboItem comboItem =new ComboItem(new LocaleString(baseDataEntityType.getDisplayName().toString()+"("+v.size()+")"), baseDataEntityType.getName());
			itemList.add(comboItem);
		});
		ComboEdit comboEdit = this.getControl("cmbbasedata");
		comboEdit.setComboItems(itemList);
	}
	
	private void doShowExportBase() {
		String selectIds = this.getView().getPageCache().get(SELECTIDS);
		if(StringUtils.isBlank(selectIds)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择导出数据。","TctrcMetricsSqlToolPlugin_11", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
			return;
		}
		DynamicObject exportobj = (DynamicObject)this.getModel().getValue("exportobj");
		if(exportobj == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择导出对象。","TctrcMetricsSqlToolPlugin_10", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
			return;
		}
		KSQLExpTable ksqlExpTable=new KSQLExpTable(exportobj.getString("id"));
		// Recomputed from the cached ids rather than read from the combo, because the combo keeps
		// only entity names and counts.
		Map<String, Set<Object>> baseDataIds = ksqlExpTable.getBaseDataIds(selectIds.split(","));
		String baseEntityId = (String)this.getModel().getValue("cmbbasedata");
		if(StringUtils.isBlank(baseEntityId)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选择相关基础资料。","TctrcMetricsSqlToolPlugin_14", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
			return;
		}
		Set<Object> baseIds = baseDataIds.get(baseEntityId);

		FormShowParameter formShowParameter=new FormShowParameter();
		// Opens this same form modally in exportbase mode; afterCreateNewData loads the chosen
		// base-data entity and applies the ids below.
		formShowParameter.setFormId(this.getView().getFormShowParameter().getFormId());
		formShowParameter.setCustomParam("exportbase", "true");
		formShowParameter.setCustomParam("exportobj", baseEntityId);
		formShowParameter.setCustomParam("bizapp",  baseEntityId);
		// The ids are joined without quotes, so string keys from the chosen base data are passed
		// on bare.
		formShowParameter.setCustomParam("exportids", baseIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShowParameter);
	}
	
	/**
	 * 检测当前用户是否为管理员，否则提示无权限
	 */
	private boolean checkAdminUser() {
		// Returns false after showing the no-permission notice, so callers only need to return.
		boolean isAdmin = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
		if(!isAdmin){
			this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有权限使用该功能。","TctrcMetricsSqlToolPlugin_4", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
		}
		return isAdmin;
	}

	/**
	 * 检测SQL
	 */
	private boolean checkSql(String txt) {
		return true;
	}
	private void doExportBySql() {
		if(!this.checkAdminUser()) return;
		// The editor must hold text, meaning a script was generated first, but the file is
		// regenerated from the current inputs so it is never the truncated display text.
		CodeEdit codeSQLShow = (CodeEdit)this.getView().getControl(KSQLTEXT);
		String txt =  codeSQLShow.getText();
		if(StringUtils.isEmpty(txt)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先生成脚本。","TctrcMetricsSqlToolPlugin_13", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
			return;
		}
		if(!this.checkSql(txt)) return;
		
		Tab tab = this.getView().getControl("tabap");
		Map<String, Object> map;
		if("tabpagebyobject".equals(tab.getCurrentTab())) {
			map = this.getSqlByObject();
		}else {
			map = this.getSql();
		}
		// In by-table mode errors give an empty map whose "sql" is null, which the blank check
		// below skips.
		if(map == null) return;
		String sql = (String)map.get("sql");
		Object xml =map.get("xml");
		String tableName = (String)map.get("tablename") ;
		if (StringUtils.isNotBlank(sql)) {
			String sqlFileName = (String)this.getModel().getValue("filename");
			if(StringUtils.isEmpty(sqlFileName))
				sqlFileName = String.format("%s_%s.sql", tableName, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			try (InputStream ins = new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8))){
				exportFile(ins, sqlFileName);
			}catch (Exception e) {
				throw  new KDException(e, BosErrorCode.downloadFailed, String.format("TctrcMetricsSqlToolPlugin error:%s.", e.getMessage()));
			}
			if(xml!=null){
				// By-object mode stores a list of per-table payloads, while by-table mode passes
				// on the builder's single payload, so both shapes are handled.
				if(List.class.isAssignableFrom(xml.getClass())) {
					List<Map<String, Object>> xmlList = (List) xml;
					for (Map<String, Object> longTextDataFile : xmlList) {
						this.exportLongTextFile(longTextDataFile);
					}
				}else{
					HashMap<String, Object> longTextDataFile = (HashMap) xml;
					this.exportLongTextFile(longTextDataFile);
				}
			}
		}
	}

	private void exportLongTextFile(Map<String, Object> longTextDataFile) {
		// Each entry becomes a separate download named by its key, with the StringWriter's text
		// encoded as UTF-8.
		if(EmptyCheckUtils.isNotEmpty(longTextDataFile)){//逐个导出长文本数据文件
			for (Map.Entry<String, Object> entry : longTextDataFile.entrySet()) {
				StringWriter sw = (StringWriter)entry.getValue();
				byte[] barray = sw.toString().getBytes(StandardCharsets.UTF_8);
				try(InputStream ins1 = new ByteArrayInputStream(barray)) {
					exportFile(ins1,entry.getKey());
				} catch (Exception e) {
					throw  new KDException(e, BosErrorCode.downloadFailed, String.format("TctrcMetricsSqlToolPlugin error:%s.", e.getMessage()));
				}
			}
		}
	}
	/**
	 * 按预览生成预置数据SQL
	 */
	private void doExportByPreview() {
		String pageIdsInCache = this.getView().getPageCache().get(QUERY_DATA_PAGE_ID);
		// Preview export needs the tabs from doQueryData; tabs closed since then are skipped by
		// genInsertSQLByPreview.
		if(StringUtils.isEmpty(pageIdsInCache)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先查询数据。","TctrcMetricsSqlToolPlugin_12", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
			return;
		}
		String[] pageIds = pageIdsInCache.split(",");
		StringBuilder sqlList=new StringBuilder();
		for (String pageId : pageIds) {
			genInsertSQLByPreview(sqlList, pageId);
		}
		if(sqlList.length() == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("没有需要导出数据，请检查。","TctrcMetricsSqlToolPlugin_8", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
			return;
		}
		String sql = sqlList.toString();
		// The default file name uses the first preview tab's table, even when several tables were
		// queried in by-object mode.
		IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageIds[0]);
		String tableName = (String)view.getFormShowParameter().getCustomParam("tablename");
		if (StringUtils.isNotBlank(sql)) {
			String sqlFileName = (String)this.getModel().getValue("filename");
			if(StringUtils.isEmpty(sqlFileName))
				sqlFileName = String.format("%s_%s.sql", tableName, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			try (InputStream ins = new ByteArrayInputStream(sql.getBytes(StandardCharsets.UTF_8))){
				exportFile(ins, sqlFileName);
			}catch (Exception e) {
				throw  new KDException(e, BosErrorCode.downloadFailed, String.format("TctrcMetricsSqlToolPlugin error:%s.", e.getMessage()));
			}
		}
	}

	/**
	 * 选择业务对象前，按所选应用限定可选范围。
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String prop = evt.getProperty().getName();
		if("exportobj".equals(prop)) {
			Object bizAppId =null;
			Object bizapp = this.getModel().getValue("bizapp");
			// The application's primary key becomes the picker's tree root, so only objects under
			// that application can be chosen.
			if(bizapp instanceof DynamicObject) bizAppId = ((DynamicObject)bizapp).getPkValue();
			if(bizAppId == null){
				this.getView().showTipNotification(ResManager.loadKDString("请指定应用。","TctrcMetricsSqlToolPlugin_15", TCTRC_RESOURCE_SYSTEM_TYPE, new Object[0]));
				evt.setCancel(true);
			}
			evt.getFormShowParameter().setCustomParam("treeRootNodeId", bizAppId);
		}
	}

	/**
	 * 按预览生成预置数据SQL
	 */
	private boolean genInsertSQLByPreview(StringBuilder sqlList,String pageId) {
		// Unlike the field tabs, this view is fetched with its plugins, because its data may need
		// to be loaded through its controller first.
		IFormView view = SessionManager.getCurrent().getView(pageId);
		if(view == null)
			return false;
		if(!view.getModel().isDataLoaded()) {
			IFormController formController = view.getService(IFormController.class);
			formController.loadData();
		}
		String tablename = (String)view.getFormShowParameter().getCustomParam("tablename");
		String routefield = (String)view.getFormShowParameter().getCustomParam("routefield");
		String fields = (String)view.getFormShowParameter().getCustomParam("fields");
		DBRoute dbRoute = DBRoute.of(routefield);
		StringBuilder strSQL = new StringBuilder();
		// One INSERT prefix is shared by every row; the column list is upper-cased to match the
		// case-insensitive lookups below.
		strSQL.append("INSERT INTO ").append(tablename).append("(").append(fields.toUpperCase(Locale.ENGLISH)).append(") ");
		StringBuilder sbScript = new StringBuilder();
		DynamicObjectCollection entryEntity = view.getModel().getEntryEntity("entryentity");
		DynamicObjectType entryEntityType = entryEntity.getDynamicObjectType();

		List<FieldInfo> fieldInfos = DB.getFieldInfo(dbRoute, tablename);
		Map<String, FieldInfo> fieldInfoMap =new HashMap<>(fieldInfos.size());
		for (FieldInfo fieldInfo : fieldInfos) {
			// Column metadata is keyed by the upper-cased name, so entry properties named in any
			// case find their column.
			fieldInfoMap.put(fieldInfo.getFieldName().toUpperCase(Locale.ENGLISH), fieldInfo);
		}
		List<String> pkColNames = DB.getPrimaryKeys(dbRoute, tablename);
		HashSet<String> mapPKCols = new HashSet<>(16);
		for(String pk : pkColNames){
			String upperPK = pk.toUpperCase();
			mapPKCols.add(upperPK);
		}

		for (DynamicObject dynamicObject : entryEntity) {
			StringBuilder valuesSQL = new StringBuilder();
			valuesSQL.append("VALUES (");
			Map<String, Object[]> dictPK = new HashMap<>();
			for (IDataEntityProperty property : entryEntityType.getProperties()) {
				// id and seq are the entry's own row properties, not table columns, so they are
				// left out of the VALUES list.
				if("id".equals(property.getName()) || "seq".equals(property.getName())) continue;
				FieldInfo fieldInfo = fieldInfoMap.get(property.getName().toUpperCase(Locale.ENGLISH));
				Object value = property.getValue(dynamicObject);
				// Primary-key columns are collected with their type so each INSERT can be preceded
				// by a DELETE of the same row, making the script re-runnable.
				if (mapPKCols.contains(fieldInfo.getFieldName().toUpperCase())) {
					dictPK.put(fieldInfo.getFieldName().toUpperCase(Locale.ENGLISH), new Object[]{fieldInfo.getDataType(), value});
				}
				valuesSQL.append(GetStr(dbRoute ,fieldInfo, value)).append(',');
			}
			String strVal = valuesSQL.toString();
			// Replaces the trailing comma with the closing part, e.g. "VALUES ('a',1," becomes
			// "VALUES ('a',1); ".
			strVal = strVal.substring(0, strVal.length() - 1) + "); ";
			// 无主键的表只生成插入语句
			if (dictPK.isEmpty()) {
				sbScript.append(strSQL).append(strVal).append(System.lineSeparator());
				continue;
			}

			sbScript.append("DELETE FROM ").append(tablename);
			sbScript.append(WHERE);
			int i = 0;
			for (Map.Entry<String, Object[]> entry : dictPK.entrySet()) {
				if (i > 0) {
					sbScript.append(" and ");
				}
				String type=(String)entry.getValue()[0];
				String pkVal=entry.getValue()[1].toString();
				// Character-type key values are quoted with inner quotes doubled; others are
				// written bare. For FID char "a'b": DELETE FROM t WHERE FID = 'a''b';
				if("char".equalsIgnoreCase(type)
						|| "varchar".equalsIgnoreCase(type)
						|| "nchar".equalsIgnoreCase(type)
						|| "nvarchar".equalsIgnoreCase(type)) {
					sbScript.append(entry.getKey()).append(" = ").append("'").append(pkVal.replace("'", "''")).append("'");
				}else{
					sbScript.append(entry.getKey()).append(" = ").append(pkVal);
				}
				i++;
			}
			sbScript.append(';').append(System.getProperty("line.separator"));
			sbScript.append(strSQL);
			sbScript.append(strVal);
			sbScript.append(System.lineSeparator());
		}
		sqlList.append(sbScript);
		return true;
	}

	/**
	 * 将字段值转为SQL字面量，colType 为 KSQL 数据类型编码。
	 */
	private String GetStr(DBRoute dbRoute,FieldInfo col, Object val) {
		// Both a Java null and the text "NULL" become an unquoted SQL NULL.
		boolean isNull = val == null || "NULL".equals(val);
		if(isNull) return "NULL";
		int colType = this.getColType(col);
		StringBuilder sb = new StringBuilder();
		DBType dbtype = DB.getDBType(dbRoute);
		// On SQL Server routes, codes 3, 8 and 2 get the N prefix for Unicode literals, e.g.
		// "O'Neil" becomes N'O''Neil'.
		if( DBType.SQLServer == dbtype) {
			if(colType == 3 || colType == 8 || colType == 2)
				sb.append('N');
		}
		// Code 12 values are wrapped in {ts'...'} as an escape literal and are not otherwise
		// quoted.
		if (colType == 12) {
			sb.append("{ts'");
		}
		boolean withMark = colType == 3 || colType == 8 || colType == 2
				|| colType == 1 || colType == 0 || colType == 7;
		if (withMark) {
			sb.append("'"); 
		}
		// Only a scale-2 zero is matched here (see ZERO); it is written as 0.00.
		if(colType == 14 && ZERO.equals(val)) {
			sb.append("0.00");
		}
		else if (colType == 15) {
			throw new RuntimeException("notsupport");
		}
		else if (colType == 8 || colType == 7) {
			Object clob = val;
			if(clob != null && clob.toString().length() >= 1000) {
				throw new RuntimeException("notsupport");
			}
			String value = clob == null ? "" : clob.toString();
			value = value.replace("'", "''");
			// An empty value is written as a single space, so '' becomes ' '.
			if (value.length() == 0) {
				value = " ";
			}
			sb.append(value);
		}
		else if (colType == 12) {
			// The cast assumes code 12 values arrive as strings.
			String value = (String) val;
			value = value.replace("'", "''");
			if (value.length() == 0) {
				value = " ";
			}
			sb.append(value);
		}
		else if (colType == 6) {
			throw new RuntimeException("notsupport");
		}
		else {
			Object objValue = val;
			String value = objValue == null ? "" : objValue.toString();
			value = value.replace("'", "''");
			if (value.length() == 0) {
				value = " ";
			}
			sb.append(value);
		}
		if(withMark) {
			sb.append("'"); 
		}
		else if (colType == 12) {
			sb.append("'}");
		}
		return sb.toString();
	}


	/**
	 * 获取字段的KSQL数据类型
	 */
	private int getColType(FieldInfo col) {
		// Starts from the JDBC type and maps it to a KSQL code; for a "number" column with scale
		// 0, precision 15 gives 11, precision 8 gives 9, and precision 25 keeps the raw 2.
		int colType = col.getJDBCDataType();
		String colTypeName = col.getDataType();
		if (colType == 2 && "number".equalsIgnoreCase(colTypeName) && col.getDataScale() == 0) {
			int precision = col.getDataPrecision();
			if (precision > 10 && precision <= 19) {
				colType = 11;
			}else if(precision <= 10) {
				colType = 9;
			}
		}else if (colType == 12 && "text".equalsIgnoreCase(colTypeName)){
			//VARCHAR MAX
			colType = KSQLDataType.javaSqlType2KSQLDataType(8);
		} else
			colType = KSQLDataType.javaSqlType2KSQLDataType(colType);
		return colType;
	}

}

// Stand-in for the host platform: the plug-in of the data preview page (bos_exppreins_data). On new data it
// runs its "executorsql" on the "routefield" database and fills the entry "entryentity" with the rows: one
// text property per column, each value as the preview shows it (null stays null).
package standin;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExpPreinsDataPage extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        DynamicObjectType rowType = new DynamicObjectType("entryentity");
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        DB.query(DBRoute.of(parameter.getCustomParam("routefield")), parameter.getCustomParam("executorsql"), rs -> {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                rowType.addProperty(new DynamicProperty(md.getColumnLabel(i).toLowerCase(Locale.ENGLISH), null, "text", null));
            }
            while (rs.next()) {
                DynamicObject row = rows.addNew();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.set(md.getColumnLabel(i).toLowerCase(Locale.ENGLISH), text(rs, i));
                }
            }
            return null;
        });
        getModel().getDataEntity().getValues().put("entryentity", rows);
    }

    private static String text(ResultSet rs, int i) throws Exception {
        Object v = rs.getObject(i);
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : rs.getString(i);
    }
}

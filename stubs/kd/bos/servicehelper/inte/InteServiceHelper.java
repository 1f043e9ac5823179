// Stand-in for the host platform: the user's regional settings; a user's date format is the row the host seeds
// in inte_userformat, else yyyy-MM-dd.
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InteServiceHelper {
    public static String getDateFormat(long userId) {
        DynamicObject row = QueryServiceHelper.queryOne("inte_userformat", "dateformat",
                new QFilter[]{new QFilter("user", "=", userId)});
        return row == null || row.getString("dateformat").isEmpty() ? "yyyy-MM-dd" : row.getString("dateformat");
    }
}

/*
 * Maps the year of a period to the three year columns of the situation grid, and writes each
 * column's header.
 */
package kd.taxc.tctrc.common.checkup;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.taxc.tctrc.common.util.DateUtils;

/**
 * 财税状况表的期间列：第 1、2、3 列依次为前年、上年、本年的同一期间
 */
public class FinTaxSituationUtil {
    private static final int COLS = 3;

    /** 年度与列号的对应：开始日期所在年为第 3 列，上年第 2 列，前年第 1 列 */
    public static Map<Integer, Integer> getYearAndColRelation(Date startDate) {
        int year = DateUtils.getYearOfDate(startDate);
        Map<Integer, Integer> map = new HashMap<>(4);
        for (int col = 1; col <= COLS; col++) {
            // For a start date in year Y, the map is Y-2 to column 1, Y-1 to column 2 and Y to
            // column 3.
            map.put(year - COLS + col, col);
        }
        return map;
    }

    /** 各期间列（前缀加列号）的表头为该列年度的起止月份 */
    public static void setPeriodColText(EntryGrid grid, String colPrefix, Date startDate, Date endDate) {
        for (int col = 1; col <= COLS; col++) {
            // Offset runs -2, -1, 0, so column 1 shows both dates moved back two years. Each
            // header reads start month ~ end month, in yyyy-MM form.
            int offset = col - COLS;
            grid.setColumnProperty(colPrefix + col, "header", DateUtils.format(DateUtils.addYear(startDate, offset), "yyyy-MM")
                    + "~" + DateUtils.format(DateUtils.addYear(endDate, offset), "yyyy-MM"));
        }
    }
}

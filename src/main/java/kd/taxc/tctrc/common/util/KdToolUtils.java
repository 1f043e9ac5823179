/*
 * Copies a list of primary keys into the platform collection type that linked-query list views
 * take.
 */
package kd.taxc.tctrc.common.util;

import java.util.List;

import kd.bos.list.LinkQueryPkIdCollection;

/**
 * 平台对象转换工具。
 */
public class KdToolUtils {
    /** 主键列表转为列表联查的主键集合 */
    public static LinkQueryPkIdCollection listToLinkQueryPkidColl(List<Long> ids) {
        LinkQueryPkIdCollection collection = new LinkQueryPkIdCollection();
        collection.addAll(ids);
        return collection;
    }
}

// Stand-in for the host platform: the filters a list page is opened with.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;

public class ListFilterParameter extends FilterParameter {
}

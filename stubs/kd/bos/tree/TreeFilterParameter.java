// Stand-in for the host platform: the filters of the tree pane of a picker.
package kd.bos.tree;

import kd.bos.entity.filter.FilterParameter;

public class TreeFilterParameter extends FilterParameter {
}

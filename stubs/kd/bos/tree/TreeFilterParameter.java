// Stand-in for the host platform: the filters of a list's tree pane.
package kd.bos.tree;

import kd.bos.entity.filter.FilterParameter;

public class TreeFilterParameter extends FilterParameter {
}

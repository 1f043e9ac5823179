// Stand-in for the host platform: the primary keys a list is opened on (linked query).
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;
}

// Stand-in for the host platform: a common (always shown) column of a list's filter panel.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;

public class CommonFilterColumn extends FilterColumn {
    private boolean multi;
    private LocaleString caption;

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}

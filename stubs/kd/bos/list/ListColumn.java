// Stand-in for the host platform: a list column showing one field of the rows.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn extends AbstractListColumn {
    private String key;
    private String listFieldKey;
    private LocaleString caption;
    private LocaleString width;

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    @Override
    public String toString() {
        return listFieldKey + (caption == null ? "" : " \"" + caption + "\"") + (width == null ? "" : " " + width);
    }
}

// Stand-in for the host platform: a page's data: its header fields and entries. standin.DataModel implements it.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * Declares only some of the platform's data model methods, and the platform's interface has more.
 */
public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String key);

    int createNewEntryRow(String entryKey);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void deleteEntryData(String entryKey);

    void setDataChanged(boolean changed);

    boolean isDataLoaded();

    void putContextVariable(String key, Object value);

    void beginInit();

    void endInit();

    void setValue(String key, Object value, int row, int parentRow);
}

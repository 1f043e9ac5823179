// Stand-in for the host platform: an entity or form of the metadata file, with its plug-ins.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final Map<String, String> controls = new HashMap<>();
    private final Map<String, String> operations = new HashMap<>();
    private final Map<String, String> defaults = new HashMap<>();
    private boolean stored;

    public MainEntityType(String name) {
        super(name);
    }

    /** Class names of the form or bill plug-ins, in order. */
    public List<String> getPlugins() {
        return plugins;
    }

    /** Class names of the list plug-ins, in order. */
    public List<String> getListPlugins() {
        return listPlugins;
    }

    /** Class names of the page's controls by key; a key not named here is a plain Control. */
    public Map<String, String> getControls() {
        return controls;
    }

    /** Whether the entity has a table; a plain form has none. */
    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }

    /** The type of each operation by key ("save", "newentry:entry", "deleteentry:entry"). */
    public Map<String, String> getOperations() {
        return operations;
    }

    /** Default values of a new page's fields by key ("now": the current time). */
    public Map<String, String> getDefaults() {
        return defaults;
    }
}

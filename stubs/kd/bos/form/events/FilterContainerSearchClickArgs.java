// Stand-in for the host platform: the user searched in a list's filter panel; the common filter
// searched is {"FieldName": [field], "Value": [values]}.
package kd.bos.form.events;

import java.util.Map;

public class FilterContainerSearchClickArgs {
    private final Map<String, Object> currentCommonFilter;

    public FilterContainerSearchClickArgs(Map<String, Object> currentCommonFilter) {
        this.currentCommonFilter = currentCommonFilter;
    }

    public Map<String, Object> getCurrentCommonFilter() {
        return currentCommonFilter;
    }
}

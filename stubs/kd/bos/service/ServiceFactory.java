// Stand-in for the host platform: finds the implementation of a platform service interface.
package kd.bos.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleServiceImpl;
import kd.bos.coderule.api.ICodeRuleService;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        SERVICES.put(ICodeRuleService.class, new CodeRuleServiceImpl());
    }

    public static Object getService(Class<?> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            throw new IllegalArgumentException("No service " + type.getName());
        }
        return service;
    }
}

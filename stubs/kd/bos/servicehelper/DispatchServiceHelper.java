// Stand-in for the host platform's API: calls a named method of a service that another application offers.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import standin.DataSyncService;
import standin.MsbdQuotaService;

public final class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new HashMap<>();

    static {
        register("msbd", "msbdQuotaService", new MsbdQuotaService());
        register("msplan", "IMMCDataSyncService", new DataSyncService());
    }

    private DispatchServiceHelper() {
    }

    /** Puts a service under its application and name, in place of the one held there. */
    public static void register(String appId, String serviceName, Object service) {
        SERVICES.put(appId + "/" + serviceName, service);
    }

    /**
     * cloudId is ignored, and the service is an object registered in this process, whose method is
     * matched by name and argument count only; the platform also uses cloudId to find the service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new IllegalStateException("no service " + appId + "/" + serviceName);
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no method " + methodName + " in " + appId + "/" + serviceName);
    }
}

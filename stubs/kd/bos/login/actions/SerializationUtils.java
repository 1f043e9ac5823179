// Stand-in for the host platform: JSON reading, on Jackson.
package kd.bos.login.actions;

public class SerializationUtils {
    public static <T> T fromJsonString(String json, Class<T> type) {
        return kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(json, type);
    }
}

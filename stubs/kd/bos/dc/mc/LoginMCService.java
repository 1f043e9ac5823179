// Stand-in for the host platform: the management center's login service; the management center is
// unreachable here, so every call fails.
package kd.bos.dc.mc;

import java.util.List;

import kd.bos.dc.api.model.DBObject;
import kd.bos.exception.KDException;

public class LoginMCService {
    public static LoginMCService create() {
        return new LoginMCService();
    }

    public List<DBObject> getDbInstanceList(String accountId) {
        throw new KDException("The management center cannot be reached");
    }
}

// Stand-in for the project's data-sync server, which can't be had here: it accepts every clearing of
// one or more data versions and refuses an empty one, without clearing anything itself.
package standin;

import java.util.HashMap;
import java.util.Map;

public class DataSyncService {

    public Map<String, Object> batchClearDatas(Long[] versionIds, Object first, Object second) {
        Map<String, Object> result = new HashMap<>(2);
        boolean ok = versionIds != null && versionIds.length > 0;
        result.put("ok", ok);
        if (!ok) {
            result.put("em", "no data version to clear");
        }
        return result;
    }
}

// Stand-in for the quota calculation service of the base-data application (msbd), which can't be had here:
// it shares a base quantity among the suppliers of the stored msbd_quota rows by their ratios.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class MsbdQuotaService {

    private static final BigDecimal HUNDRED = new BigDecimal("100");

    /**
     * Input: {"quotaSchemeID", "dataInfos": {key: {"org", "material", "validdate", "baseQty"}}}.
     * Output: {"success", "quotaRecordDetails": [{"dataKey", "dataSuccess", "quotaCalculateResultInfos":
     * {key: [{"supplier", "srcAdjustBaseQty"}]}}]}, one detail per key.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> quotaCalculateService(Map<String, Object> request) {
        Object schemeId = request.get("quotaSchemeID");
        List<Map<String, Object>> details = new ArrayList<>();
        Map<String, Map<String, Object>> dataInfos = (Map<String, Map<String, Object>>) request.get("dataInfos");
        for (Map.Entry<String, Map<String, Object>> dataInfo : dataInfos.entrySet()) {
            Map<String, Object> info = dataInfo.getValue();
            QFilter filter = new QFilter("quotascheme", "=", schemeId)
                    .and(new QFilter("org", "=", info.get("org")))
                    .and(new QFilter("material", "=", info.get("material")));
            BigDecimal baseQty = (BigDecimal) info.get("baseQty");
            List<Map<String, Object>> shares = new ArrayList<>();
            for (DynamicObject quota : DataStore.find("msbd_quota", filter.toArray())) {
                Map<String, Object> share = new HashMap<>(2);
                share.put("supplier", quota.getDynamicObject("supplier").getPkValue());
                share.put("srcAdjustBaseQty", baseQty.multiply(new BigDecimal(quota.getString("ratio"))).divide(HUNDRED));
                shares.add(share);
            }
            Map<String, Object> resultInfos = new HashMap<>(1);
            resultInfos.put(dataInfo.getKey(), shares);
            Map<String, Object> detail = new HashMap<>(3);
            detail.put("dataKey", dataInfo.getKey());
            detail.put("dataSuccess", true);
            detail.put("quotaCalculateResultInfos", resultInfos);
            details.add(detail);
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", true);
        result.put("quotaRecordDetails", details);
        return result;
    }
}

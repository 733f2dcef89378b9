/*
 * Finds other default schemes that conflict with this one by querying msplan_resourcecheck.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资源检查方案工具类
 */
public class ResourceCheckUtils {

    private ResourceCheckUtils() {
    }

    /**
     * 同一主实体下，检查结果字段或操作编码与本方案相同的其他默认方案的编码，如 "[P01, P02]"；无则为空串
     */
    public static String checkExistsIsDefault(Long id, String mainEntityId, Boolean isdefault,
            String bizresultfieldnumber, String opnumber) {
        // A non-default or null flag needs no check and returns an empty string without querying.
        if (!Boolean.TRUE.equals(isdefault)) {
            return "";
        }
        QFilter qFilter = new QFilter("id", "!=", id);
        qFilter.and(new QFilter("isdefault", "=", true));
        qFilter.and(new QFilter("mainentity", "=", mainEntityId));
        // The filter keeps rows where the result field matches (and ours is non-null) or the
        // operation code matches (and ours is not blank). The numbers go into a set, so duplicates
        // collapse and their order is not fixed.
        Set<String> numbers = QueryServiceHelper.query("msplan_resourcecheck", "number,bizresultfieldnumber,opnumber",
                qFilter.toArray()).stream()
                .filter(row -> bizresultfieldnumber != null && bizresultfieldnumber.equals(row.getString("bizresultfieldnumber"))
                        || StringUtils.isNotBlank(opnumber) && opnumber.equals(row.getString("opnumber")))
                .map(row -> row.getString("number")).collect(Collectors.toSet());
        return numbers.isEmpty() ? "" : numbers.toString();
    }
}

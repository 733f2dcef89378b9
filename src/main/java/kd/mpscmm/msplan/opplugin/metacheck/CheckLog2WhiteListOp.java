package kd.mpscmm.msplan.opplugin.metacheck;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * SQL合规检查结果回流到记录白名单操作插件。
 *
 * <p>读取当前操作的检查日志记录，
 * 去重后写入 {@code msplan_metasql_whitelist} 表。</p>
 *
 * <p>去重键（按错误类型分组）：</p>
 * <ul>
 *   <li>类型1(1,3,4,8): appid + metadatakey + tablename</li>
 *   <li>类型2(2): appid + tablename</li>
 *   <li>类型3(5,6,7,9,10,11,12): appid + sqlname</li>
 * </ul>
 *
 */
public class CheckLog2WhiteListOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(CheckLog2WhiteListOp.class);
    private static final String WHITELIST_ENTITY = "msplan_metasql_whitelist";

    /**
     * 错误类型常量
     */
    private static final String ERROR_TYPE_TABLE_MISS = "1";                    // 表缺失
    private static final String ERROR_TYPE_TABLE_NOT_BOUND_META = "2";          // 表未绑定元数据
    private static final String ERROR_TYPE_FIELD_TYPE_INCONSISTENT = "3";       // 字段类型与元数据不一致
    private static final String ERROR_TYPE_APP_INCONSISTENT = "4";              // 所属 appid 与元数据不一致
    private static final String ERROR_TYPE_SQL_EXCEPTION = "5";                 // SQL执行异常
    private static final String ERROR_TYPE_SQL_FILE_ENCODING = "6";             // SQL文件编码格式不一致
    private static final String ERROR_TYPE_TABLE_FIELD_NOT_UPPER = "7";         // 表或字段名不是大写字母
    private static final String ERROR_TYPE_BIZ_CREATE_BOS_TABLE = "8";          // 业务单据用平台元数据创建表
    private static final String ERROR_TYPE_SQL_VIOLATION_NOTNULL = "9";         // 违反非空约束
    private static final String ERROR_TYPE_TABLE_FIELD_MODIFY = "10";           // 存在修改已有表或字段语句
    private static final String ERROR_TYPE_DUPLICATE_INDEX = "11";              // 创建重名索引
    private static final String ERROR_TYPE_CONTROL_BASEDATA = "12";             // 影响管控基础数据

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("gitbranch");
        e.getFieldKeys().add("appid");
        e.getFieldKeys().add("errortype");
        e.getFieldKeys().add("sqlname");
        e.getFieldKeys().add("metadatakey");
        e.getFieldKeys().add("tablename");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 按去重键分组，避免同一批次内重复
        Map<String, DynamicObject> uniqueWhiteListMap = new HashMap<>(dataEntities.length);

        // 创建人取当前用户
        long creator = RequestContext.get().getCurrUserId();
        Date createTime = new Date();

        for (DynamicObject checkLog : dataEntities) {
            String errorType = checkLog.getString("errortype");

            // 构建去重键并存储
            String deduplicateKey = buildDeduplicateKey(checkLog, errorType);

            if (StringUtils.isBlank(deduplicateKey)) {
                // 当errortype为空时，跳过此checklog记录
                log.info("CheckLog2WhiteListOp: skip checklog with empty dedup key, id=" + checkLog.getPkValue());
                continue;
            }

            if (!uniqueWhiteListMap.containsKey(deduplicateKey)) {
                DynamicObject whiteList = BusinessDataServiceHelper.newDynamicObject(WHITELIST_ENTITY);
                whiteList.set("id", genLongId(WHITELIST_ENTITY));
                whiteList.set("gitbranch", checkLog.getString("gitbranch"));
                whiteList.set("appid", checkLog.getString("appid"));
                whiteList.set("errortype", errorType);
                whiteList.set("sqlname", checkLog.getString("sqlname"));
                whiteList.set("metadatakey", checkLog.getString("metadatakey"));
                whiteList.set("tablename", checkLog.getString("tablename"));
                whiteList.set("creator", creator);
                whiteList.set("createtime", createTime);
                uniqueWhiteListMap.put(deduplicateKey, whiteList);
            }
        }

        if (!uniqueWhiteListMap.isEmpty()) {
            DynamicObject[] toSave = uniqueWhiteListMap.values().toArray(new DynamicObject[0]);
            SaveServiceHelper.save(toSave);
            log.info("CheckLog2WhiteListOp: saved " + toSave.length + " whitelist records from " + dataEntities.length + " checklog records");
        }
    }

    private long genLongId(String entityName) {
        return ORM.create().genLongId(entityName);
    }

    /**
     * 根据错误类型构建去重键。
     *
     * <ul>
     *   <li>类型1(1,3,4,8): appid + metadatakey + tablename</li>
     *   <li>类型2(2): appid + tablename</li>
     *   <li>类型3(5,6,7,9,10,11,12): appid + sqlname</li>
     * </ul>
     */
    private String buildDeduplicateKey(DynamicObject checkLog, String errorType) {
        // 当errortype为空时，返回null，表示不创建whitelist记录
        if (StringUtils.isBlank(errorType)) {
            return null;
        }

        String appId = checkLog.getString("appid");
        switch (errorType) {
            case ERROR_TYPE_TABLE_MISS:
            case ERROR_TYPE_FIELD_TYPE_INCONSISTENT:
            case ERROR_TYPE_APP_INCONSISTENT:
            case ERROR_TYPE_BIZ_CREATE_BOS_TABLE:
                // 类型1：metadatakey + tablename
                return appId + '\u0001' + checkLog.getString("metadatakey") + '\u0001' + checkLog.getString("tablename");
            case ERROR_TYPE_TABLE_NOT_BOUND_META:
                // 类型2：tablename
                return appId + '\u0001' + checkLog.getString("tablename");
            case ERROR_TYPE_SQL_EXCEPTION:
            case ERROR_TYPE_SQL_FILE_ENCODING:
            case ERROR_TYPE_TABLE_FIELD_NOT_UPPER:
            case ERROR_TYPE_SQL_VIOLATION_NOTNULL:
            case ERROR_TYPE_TABLE_FIELD_MODIFY:
            case ERROR_TYPE_DUPLICATE_INDEX:
            case ERROR_TYPE_CONTROL_BASEDATA:
                // 类型3：sqlname
                return appId + '\u0001' + checkLog.getString("sqlname");
            default:
                // 默认使用完整键
                return appId + '\u0001' + errorType + '\u0001' + checkLog.getString("metadatakey") + '\u0001' + checkLog.getString("tablename") + '\u0001' + checkLog.getString("sqlname");
        }
    }

}

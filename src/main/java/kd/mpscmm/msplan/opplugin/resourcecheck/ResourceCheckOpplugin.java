/*
 * Stamps user and time fields on a resource check bill as it is audited, unaudited, enabled or
 * disabled, and derives an operation number for default bills on audit or submit.
 * onPreparePropertys lists the fields to load, and onAddValidators attaches the validator.
 * beginOperationTransaction then updates each bill in the batch. User fields here take the current
 * user's id as a Long. Clearing a user field writes 0L, while time fields are cleared to null.
 */
package kd.mpscmm.msplan.opplugin.resourcecheck;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.mpscmm.msplan.opplugin.resourcecheck.validator.ResourceCheckValidatorPlugin;

/**
 * 资源检查单操作插件
 */
public class ResourceCheckOpplugin extends AbstractOpBizRuleAction {

    /**
     * Every field that beginOperationTransaction reads or writes is in this list: enable,
     * isdefault, bizresultfieldnumber, opnumber, and the user and time fields. That is what makes
     * them available on the entities there.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("status");
        e.getFieldKeys().add("enable");
        e.getFieldKeys().add("checkrange");
        e.getFieldKeys().add("checktype");
        e.getFieldKeys().add("mainentity");
        e.getFieldKeys().add("srcentity");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("isdefault");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("audittime");
        e.getFieldKeys().add("enableuser");
        e.getFieldKeys().add("enabletime");
        e.getFieldKeys().add("disableuser");
        e.getFieldKeys().add("disabletime");
        // sql模式数据
        e.getFieldKeys().add("idsetfieldtag");
        e.getFieldKeys().add("sqlexecdb");
        e.getFieldKeys().add("txtsql");
        e.getFieldKeys().add("txtsql_tag");
        // java插件模式数据
        e.getFieldKeys().add("javapluginclass");
        e.getFieldKeys().add("javafilterrule");
        e.getFieldKeys().add("javafilterrulevalue");
        e.getFieldKeys().add("javafilterrulevalue_tag");
        // 结果字段
        e.getFieldKeys().add("resultentitynumber");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("bizresultfieldname");
        e.getFieldKeys().add("isdefault");
        // opnumber is requested so that beginOperationTransaction can write the derived operation
        // number onto the loaded bill.
        e.getFieldKeys().add("opnumber");
        // 其他类型
        e.getFieldKeys().add("onetype");
        // 取值字段
        e.getFieldKeys().add("bizresultfieldnumber");
        // 字段携带
        e.getFieldKeys().add("isdirshowresult");
        // 资源筛选条件
        e.getFieldKeys().add("filterentry");
        // 资源筛选条件->筛选实体
        e.getFieldKeys().add("filterentry.filterentity");
        // 资源筛选条件->过滤规则
        e.getFieldKeys().add("filterentry.filterrule");
        // 资源筛选条件->过滤值
        e.getFieldKeys().add("filterentry.filterrulevalue");
        e.getFieldKeys().add("filterentry.filterrulevalue_tag");
        // 资源筛选条件->行
        e.getFieldKeys().add("filterentry.seq");
        // 转换字段
        e.getFieldKeys().add("fieldmatchentry");
        // 转换字段->目标实体
        e.getFieldKeys().add("fieldmatchentry.entrytargetentity");
        // 转换字段->目标字段标识
        e.getFieldKeys().add("fieldmatchentry.targetfieldnumber");
        // 转换字段->目标字段名称
        e.getFieldKeys().add("fieldmatchentry.targetfieldname");
        // 转换字段->转换方式
        e.getFieldKeys().add("fieldmatchentry.converttype");
        // 转换字段->来源实体
        e.getFieldKeys().add("fieldmatchentry.entrysrcentity");
        // 转换字段->来源字段标识
        e.getFieldKeys().add("fieldmatchentry.srcfieldnumber");
        // 转换字段->来源字段名称
        e.getFieldKeys().add("fieldmatchentry.srcfieldname");
        // 转换字段->自定义表达式
        e.getFieldKeys().add("fieldmatchentry.calculatetext");
        // 转换字段->动态表达式
        e.getFieldKeys().add("fieldmatchentry.calculateexc");
        e.getFieldKeys().add("fieldmatchentry.calculateexc_tag");
        // 转换字段->行
        e.getFieldKeys().add("fieldmatchentry.seq");
        // 判断逻辑
        e.getFieldKeys().add("checklogicentry");
        // 判断逻辑->行
        e.getFieldKeys().add("checklogicentry.seq");
        e.getFieldKeys().add("checklogicentry.entryfiltertype");
        // 判断逻辑->左括号
        e.getFieldKeys().add("checklogicentry.leftchar");
        // 判断逻辑->左侧类型
        e.getFieldKeys().add("checklogicentry.entryleftentitytype");
        // 判断逻辑->右侧类型
        e.getFieldKeys().add("checklogicentry.entryrightentitytype");
        // 判断逻辑->左侧实体
        e.getFieldKeys().add("checklogicentry.entryleftentity");
        // 判断逻辑->左侧字段标识
        e.getFieldKeys().add("checklogicentry.entryleftfieldnumber");
        // 判断逻辑->左侧字段名称
        e.getFieldKeys().add("checklogicentry.entryleftfieldname");
        // 判断逻辑->逻辑符号
        e.getFieldKeys().add("checklogicentry.condition");
        // 判断逻辑->右侧实体
        e.getFieldKeys().add("checklogicentry.entryrightentity");
        // 判断逻辑->右侧字段标识
        e.getFieldKeys().add("checklogicentry.entryrightfieldnumber");
        // 判断逻辑->右侧字段名称
        e.getFieldKeys().add("checklogicentry.entryrightfieldname");
        // 判断逻辑->右括号
        e.getFieldKeys().add("checklogicentry.rightchar");
        // 判断逻辑->多个条件时判断连接关系
        e.getFieldKeys().add("checklogicentry.orand");
        e.getFieldKeys().add("checklogicentry.entryfiltervalue");
        e.getFieldKeys().add("checklogicentry.entryfiltervalue_tag");
        // 结果字段
        e.getFieldKeys().add("resultfieldentry");
        e.getFieldKeys().add("resultfieldentry.resultentityflag");
        e.getFieldKeys().add("resultfieldentry.resultfieldflag");
        e.getFieldKeys().add("resultfieldentry.resultfieldname");
        e.getFieldKeys().add("resultfieldentry.resultconverttype");
        e.getFieldKeys().add("resultfieldentry.resultsrcentityflag");
        e.getFieldKeys().add("resultfieldentry.resultsrcfieldflag");
        e.getFieldKeys().add("resultfieldentry.resultsrcfieldname");
        e.getFieldKeys().add("resultfieldentry.resultcalculateexc");
        e.getFieldKeys().add("resultfieldentry.resultcalculatetext");
        e.getFieldKeys().add("resultfieldentry.resultcalculateexc_tag");
        // 组合检查项
        e.getFieldKeys().add("groupcheckentry");
        // 组合检查项->检查项
        e.getFieldKeys().add("groupcheckentry.resourcecheckitem");
        e.getFieldKeys().add("groupcheckentry.resourcecheckitem.idsetfieldtag");
        e.getFieldKeys().add("groupcheckentry.resourcecheckitem.resultentitynumber");
        e.getFieldKeys().add("groupcheckentry.seq");
        // itempriority and resultitem are loaded for group check rows here but are not in the
        // delete plugin's list.
        e.getFieldKeys().add("groupcheckentry.itempriority");
        e.getFieldKeys().add("groupcheckentry.resultitem");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator works on the fields requested above and is registered for each operation
        // this plugin serves.
        e.getValidators().add(new ResourceCheckValidatorPlugin());
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        // The user id comes from the current request context and is read once for the whole batch.
        RequestContext requestContext = RequestContext.getOrCreate();
        Long userId = requestContext.getCurrUserId();
        DynamicObject[] billDataEntities = e.getDataEntities();
        // A single Date is shared by all bills, so every bill in one call receives the same time.
        Date currentDate = new Date();
        // The operation checks are separate ifs, but operateKey holds one value, so at most one
        // stamping block runs per bill. Audit and submit can also reach the opnumber block at the
        // end.
        for (DynamicObject data : billDataEntities) {
            // 审核时更新审核人和审核时间
            if ("audit".equals(operateKey)) {
                data.set("auditor", userId);
                data.set("audittime", currentDate);
                // Auditing a bill whose enable value is "1" also records the auditor as enabler,
                // with the same time. Any other enable value leaves the enable stamp as loaded.
                if ("1".equals(data.getString("enable"))) {
                    data.set("enableuser", userId);
                    data.set("enabletime", currentDate);
                }
            }
            // 反审核时清空审核人和审核时间
            if ("unaudit".equals(operateKey)) {
                // 0L is written for the user reference instead of null, the same way the enable
                // and disable branches clear their user fields.
                data.set("auditor", 0L);
                data.set("audittime", null);
            }
            // 启用时更新启用人和启用时间
            if ("enable".equals(operateKey)) {
                data.set("enableuser", userId);
                data.set("enabletime", currentDate);
                // Enabling clears the disable stamp, and disabling below does the reverse, so
                // after either operation only one of the two stamps is set.
                data.set("disableuser", 0L);
                data.set("disabletime", null);
            }
            // 禁用时更新禁用人和禁用时间
            if ("disable".equals(operateKey)) {
                data.set("disableuser", userId);
                data.set("disabletime", currentDate);
                data.set("enableuser", 0L);
                data.set("enabletime", null);
            }
            // This block runs for audit and for submit, apart from the stamping blocks above.
            // Every other key skips it.
            if ("audit".equals(operateKey) || "submit".equals(operateKey)) {
                Boolean isdefault = data.getBoolean("isdefault");
                // Only bills flagged as default get an operation number. For all other bills,
                // opnumber keeps its loaded value.
                if(isdefault) {
                    String bizresultfieldnumber = data.getString("bizresultfieldnumber");
                    // The number is the literal prefix "op" followed by the result field number.
                    // For example, bizresultfieldnumber "qty" gives opnumber "opqty".
                    data.set("opnumber", "op" + bizresultfieldnumber);
                }
            }
        }
    }
}

/*
 * Removes a resource check bill's dependent data when the bill is deleted. onPreparePropertys
 * loads the bill's header fields, its SQL and Java-plugin settings, and the rows of its filter,
 * field match, check logic, result field and group check entries. onAddValidators attaches the
 * delete validator, which works on those loaded fields. beginOperationTransaction then deletes,
 * for each bill in the batch, the check result and check log rows that point at it. The field list
 * nearly matches the one in ResourceCheckOpplugin but leaves out opnumber, itempriority and
 * resultitem.
 */
package kd.mpscmm.msplan.opplugin.resourcecheck;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msplan.opplugin.resourcecheck.validator.ResourceCheckDeleteValidatorPlugin;

/**
 * 资源检查单删除操作插件
 */
public class ResourceCheckDeleteOpplugin extends AbstractOpBizRuleAction {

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
		// Each key ending in _tag is requested alongside its base key, here txtsql, and the same
		// holds below for javafilterrulevalue, filterrulevalue, calculateexc, entryfiltervalue and
		// resultcalculateexc.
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
		// A dotted path through groupcheckentry.resourcecheckitem loads fields of the referenced
		// check item itself, here its idsetfieldtag and resultentitynumber, rather than only its
		// id.
		e.getFieldKeys().add("groupcheckentry.resourcecheckitem.idsetfieldtag");
		e.getFieldKeys().add("groupcheckentry.resourcecheckitem.resultentitynumber");
		e.getFieldKeys().add("groupcheckentry.seq");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Adding to getValidators() registers the delete validator for this operation, and it can
		// read only the fields requested in onPreparePropertys.
		e.getValidators().add(new ResourceCheckDeleteValidatorPlugin());
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// These are the bills the operation is processing. An empty array means no delete calls
		// are made at all.
		DynamicObject[] billDataEntities = e.getDataEntities();
		// 删除资源检查单关联的检查结果和检查日志
		for (DynamicObject data : billDataEntities) {
			// The filter matches rows whose resourcecheck field equals this bill's id. For
			// example, id 1001 selects every result and log row with resourcecheck = 1001. The
			// same filter object is reused for both tables.
			QFilter qFilter = new QFilter("resourcecheck", "=", data.get("id"));
			DeleteServiceHelper.delete("msplan_checkresult", new QFilter[] {qFilter});
			// Two delete calls are made per bill, so a batch of 3 bills issues 6 deletes. A bill
			// with no results or logs simply deletes nothing.
			DeleteServiceHelper.delete("msplan_resourcechecklog", new QFilter[] {qFilter});
		}
	}
}

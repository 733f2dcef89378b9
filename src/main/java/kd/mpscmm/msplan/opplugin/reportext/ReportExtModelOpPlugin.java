/*
 * Fills in the audit and enable/disable bookkeeping fields of a forecast report extension model
 * when it is audited, unaudited, enabled or disabled. onPreparePropertys names the header and
 * entry fields the operation loads, and onAddValidators attaches the model's validator.
 * beginOperationTransaction then stamps or clears the user and time fields on each entity in the
 * batch. The enabler and disabler sides are kept apart: setting one side clears the other.
 */
package kd.mpscmm.msplan.opplugin.reportext;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 预测报表扩展对象模型 操作服务插件
 */
public class ReportExtModelOpPlugin extends AbstractOperationServicePlugIn {
	/**
	 * Only the fields listed here are sure to be loaded on the data entities handed to the
	 * validator and to beginOperationTransaction, so a field read or written later must also be
	 * added to this list.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("reportentity");
		e.getFieldKeys().add("reportrangefieldnumber");
		e.getFieldKeys().add("reportrangefieldvalue");
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("status");
		e.getFieldKeys().add("enable");
		e.getFieldKeys().add("issysset");
		e.getFieldKeys().add("disableor");
		e.getFieldKeys().add("disabletime");
		e.getFieldKeys().add("enableor");
		e.getFieldKeys().add("enabletime");
		e.getFieldKeys().add("auditor");
		e.getFieldKeys().add("audittime");
		// Keys written as entry.field load the columns of an entry row. For entryentity and
		// columnentryentity the entry key itself is added as well, and fieldmatchentry is a
		// sub-entry nested inside entryentity.
		e.getFieldKeys().add("entryentitydscolumn.id");
		e.getFieldKeys().add("entryentitydscolumn.seq");
		e.getFieldKeys().add("entryentitydscolumn.dsfieldnumber");
		e.getFieldKeys().add("entryentitydscolumn.dsfieldname");
		e.getFieldKeys().add("entryentitydscolumn.dsfieldparam");
		e.getFieldKeys().add("entryentitydscolumn.dsfieldparam_tag");
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("entryentity.id");
		e.getFieldKeys().add("entryentity.seq");
		e.getFieldKeys().add("entryentity.extentity");
		e.getFieldKeys().add("entryentity.filterrule");
		e.getFieldKeys().add("entryentity.dsnumber");
		e.getFieldKeys().add("entryentity.fieldmatchentry");
		e.getFieldKeys().add("entryentity.fieldmatchentry.id");
		e.getFieldKeys().add("entryentity.fieldmatchentry.seq");
		e.getFieldKeys().add("entryentity.fieldmatchentry.targetfieldnumber");
		e.getFieldKeys().add("entryentity.fieldmatchentry.matchcalculatetext");
		e.getFieldKeys().add("entryentity.fieldmatchentry.matchcalculateexc");
		e.getFieldKeys().add("entryentity.fieldmatchentry.matchcalculateexc_tag");
		e.getFieldKeys().add("entryentity.fieldmatchentry.matchdsnumber");
		e.getFieldKeys().add("entryentity.fieldmatchentry.srcfieldnumber");
		e.getFieldKeys().add("entryentity.fieldmatchentry.matchconverttype");
		e.getFieldKeys().add("columnentryentity");
		e.getFieldKeys().add("columnentryentity.id");
		e.getFieldKeys().add("columnentryentity.seq");
		e.getFieldKeys().add("columnentryentity.fieldnumber");
		e.getFieldKeys().add("columnentryentity.fieldname");
		e.getFieldKeys().add("columnentryentity.datatype");
		e.getFieldKeys().add("columnentryentity.fieldunvisible");
		e.getFieldKeys().add("columnentryentity.datasourceentity");
		e.getFieldKeys().add("columnentryentity.calculateexc");
		e.getFieldKeys().add("columnentryentity.calculatetext");
		e.getFieldKeys().add("columnentryentity.issyssetfield");
		e.getFieldKeys().add("columnentryentity.srcdsnumber");
		e.getFieldKeys().add("columnentryentity.isdynamicfield");
		e.getFieldKeys().add("columnentryentity.fieldparam");
		e.getFieldKeys().add("columnentryentity.fieldparam_tag");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The validator is registered for whichever operation uses this plugin, and its checks
		// work on the fields requested in onPreparePropertys.
		e.addValidator(new ReportExtModelOpValidatePlugin());
	}

	/**
	 *	在审核、反审核、启用和禁用四个操作的事务开启前触发
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String opKey = e.getOperationKey();
		Long userId = UserServiceHelper.getCurrentUserId();
		// The user is read once, with only id, number and name, and that same object is assigned
		// to every entity in the batch.
		DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "id,number,name");
		DynamicObject[] dataEntities = e.getDataEntities();
		// One timestamp is taken for the whole call, so all entities processed together get the
		// same audit, enable or disable time.
		Date date = new Date();
		// Any operation key other than these four leaves the entities untouched.
		if ("audit".equals(opKey)) {
			for (DynamicObject obj : dataEntities){
				// 审批人
				obj.set("auditor", userObj);
				// 审批时间
				obj.set("audittime", date);
			}
		} else if ("unaudit".equals(opKey)) {
			// Unaudit sets both fields to null, so an unaudited model carries no auditor or audit
			// time.
			for (DynamicObject obj : dataEntities){
				// 审批人
				obj.set("auditor", null);
				// 审批时间
				obj.set("audittime", null);
			}
		} else if ("enable".equals(opKey)) {
			for (DynamicObject obj : dataEntities){
				obj.set("enableor", userObj);
				// 启用时间
				obj.set("enabletime", date);
				// Enabling clears the disable stamp, so a model that was disabled earlier shows
				// only its latest state.
				obj.set("disableor", null);
				// 禁用时间
				obj.set("disabletime", null);
			}
		} else if ("disable".equals(opKey)) {
			for (DynamicObject obj : dataEntities){
				// Disabling mirrors enabling: the enable stamp is cleared and the disable stamp
				// takes the current user and time.
				obj.set("enableor", null);
				// 启用时间
				obj.set("enabletime", null);
				obj.set("disableor", userObj);
				// 禁用时间
				obj.set("disabletime", date);
			}
		}
	}
}

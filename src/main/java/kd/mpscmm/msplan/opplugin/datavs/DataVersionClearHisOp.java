/*
 * Acts as a business-rule action that clears expired history versions. For each record whose
 * cleardays is positive, it selects history entries started on or before the cutoff day and not
 * yet marked D. Their ids go to the batchClearDatas service, and on a reported success those
 * entries are marked D and their sub-entries emptied. A failure reported by the service cancels
 * the operation with the service's message. Otherwise all records are written back at the end,
 * whether or not anything was cleared.
 */
package kd.mpscmm.msplan.opplugin.datavs;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 规则动作类：历史版本数据清理
 */
public class DataVersionClearHisOp extends AbstractOpBizRuleAction {
  // 动作规则中的清理部分需要的参数
  private static final String CLEARDAYS = "cleardays";
  /**
   * Adds the fields read below so they are loaded with the records; without them the history
   * entries would lack status, start time and sub-entries.
   */
  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    super.onPreparePropertys(e);
    e.getFieldKeys().add(CLEARDAYS);
    e.getFieldKeys().add("hisentity.activestatus");
    e.getFieldKeys().add("hisentity.startdatetime");
    e.getFieldKeys().add("hisentity.tblsubentryentity");
  }

  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    super.beforeExecuteOperationTransaction(e);
    for(DynamicObject dataEntity : e.getDataEntities()){
      // 清理数据部分的 历史数据清理部分赋值 只有 cleardays>0 才会触发清理
      if(dataEntity.getInt(CLEARDAYS)>0){
        // 用户配置的时间
        int day = dataEntity.getInt(CLEARDAYS);
        // 当前日期减去配置天数，得到清理截止日期
        LocalDate cutoffDate = LocalDate.now().minus(day, ChronoUnit.DAYS);
        // 获取历史清理版本的数据，并过滤掉已清理的数据
        DynamicObjectCollection hisEntries = dataEntity.getDynamicObjectCollection("hisentity");
        // Comparing against the last instant of the cutoff day makes the whole cutoff day count.
        // With cleardays 7 on day 10 the cutoff is day 3, so an entry started at any time on day 3
        // is selected. Entries without a start time are never selected.
        Set<Object> clearIds = hisEntries.stream().filter(h ->
                Objects.nonNull(h.get("startdatetime"))
                        &&convert(h.getDate("startdatetime")).isBefore(cutoffDate.atTime(LocalTime.MAX))
                        &&!h.getString("activestatus").equals("D"))
                .map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        // 数据不为空时才 调用清理的方法
        if(CollectionUtils.isNotEmpty(clearIds)){
          // 调用批量的清理接口/服务
          Object result = DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                  "IMMCDataSyncService", "batchClearDatas",new Object[]{clearIds.toArray(new Long[clearIds.size()]), null, null});
          // A result that is not a map, or a map without an ok key, leaves the entries unchanged
          // but still reaches the update below.
          if(result instanceof Map){
            Map<String,Object> resMap = (Map)result;
            // 未成功清理的提示信息
            if(resMap.containsKey("ok")&&!((Boolean)resMap.get("ok"))) {
              String message = ResManager.loadKDString("清理数据服务异常。%s", "DataVersionClearHisOp_0", "mpscmm-msplan-opplugin");
              e.setCancel(true);
              throw new KDBizException(String.format(message, resMap.containsKey("em") ? resMap.get("em") : ""));
            }
            // 成功清理的情况下，修改状态为已清理
            if(resMap.containsKey("ok")&& (Boolean)resMap.get("ok")) {
              for (DynamicObject hisEntry : hisEntries) {
                // 满足清理条件的数据单独处理
                if (clearIds.contains(hisEntry.getPkValue())) {
                  hisEntry.set("activestatus", "D");
                  DynamicObjectCollection tblentry = hisEntry.getDynamicObjectCollection("tblsubentryentity");
                  tblentry.clear();
                }
              }
            }
          }
        }
      }
    }
    // 修改更新到数据库
    SaveServiceHelper.update(e.getDataEntities());
  }


  /**
   * Interprets the stored date in the server's default time zone, the same zone LocalDate.now uses
   * for the cutoff.
   */
  private  LocalDateTime convert(Date date){
    Instant instant = date.toInstant();
    return instant.atZone(ZoneId.systemDefault()).toLocalDateTime();
  }

}

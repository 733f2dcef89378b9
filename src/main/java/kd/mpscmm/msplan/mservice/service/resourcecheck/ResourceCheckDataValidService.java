/*
 * Checks a resource check scheme and collects every problem into one message text. Range A needs a
 * main entity and balanced brackets over the logic rows, range B needs at least one group row, and
 * a default scheme needs a result field number. Any other range value skips the range checks, and
 * messages are appended with no separator.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 资源检查方案数据校验服务，提交和审核时规则相同
 */
public class ResourceCheckDataValidService {

    private static final String APPPARAM = "mpscmm-msplan-opplugin";

    /**
     * @return "result"：数据是否有效；"msg"：发现的所有问题，无问题时为空串
     */
    public Map<String, Object> checkData(DynamicObject data, String operate, boolean isSubmit) {
        StringBuilder msg = new StringBuilder();
        String checkRange = data.getString("checkrange");
        // 基础检查
        if ("A".equals(checkRange)) {
            if (data.getDynamicObject("mainentity") == null) {
                msg.append(ResManager.loadKDString("基础检查的主实体不能为空。", "ResourceCheckDataValidService_0", APPPARAM));
            }
            checkBrackets(data.getDynamicObjectCollection("checklogicentry"), msg);
        }
        // 组合检查
        if ("B".equals(checkRange)) {
            DynamicObjectCollection groupEntries = data.getDynamicObjectCollection("groupcheckentry");
            if (groupEntries.isEmpty()) {
                msg.append(ResManager.loadKDString("组合检查至少需要一行检查项。", "ResourceCheckDataValidService_1", APPPARAM));
            }
        }
        // 默认方案
        if (data.getBoolean("isdefault") && StringUtils.isBlank(data.getString("bizresultfieldnumber"))) {
            msg.append(ResManager.loadKDString("默认方案的检查结果字段不能为空。", "ResourceCheckDataValidService_3", APPPARAM));
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("result", msg.length() == 0);
        result.put("msg", msg.toString());
        return result;
    }

    /**
     * 判断逻辑按行序：右括号累计数不能超过左括号累计数，结束时两者相等
     */
    private void checkBrackets(DynamicObjectCollection logicEntries, StringBuilder msg) {
        int opened = 0;
        int closed = 0;
        // For example, rows whose left text is (( and whose right texts are then ) and )) reach 2
        // opened and 3 closed at row 3, so row 3 is reported and the count check is skipped.
        for (int i = 0; i < logicEntries.size(); i++) {
            DynamicObject row = logicEntries.get(i);
            opened += count(row.getString("leftchar"), '(');
            closed += count(row.getString("rightchar"), ')');
            if (closed > opened) {
                msg.append(String.format(ResManager.loadKDString("判断逻辑第%s行的右括号没有对应的左括号。",
                        "ResourceCheckDataValidService_4", APPPARAM), i + 1));
                return;
            }
        }
        // Reached only when no row had too many closers; for example, 2 opened and 1 closed gives
        // the count mismatch message.
        if (opened != closed) {
            msg.append(ResManager.loadKDString("判断逻辑的左括号与右括号数量不一致。", "ResourceCheckDataValidService_5", APPPARAM));
        }
    }

    private int count(String text, char bracket) {
        // Only ( in the left text and ) in the right text are counted; other characters and null
        // texts count zero.
        return text == null ? 0 : (int) text.chars().filter(c -> c == bracket).count();
    }
}

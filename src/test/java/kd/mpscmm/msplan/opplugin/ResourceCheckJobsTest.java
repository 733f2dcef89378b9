/*
 * Tests the resource check audit, enable, disable, unaudit and delete plug-ins against one shared
 * store. Check 9 is a default basic check on main entity pm_om with result field qty. Check 10 is
 * audited and belongs to audited group 20, and group 30, with status A, contains check 9. Checks 9
 * and 40 have check results, and 40 also has a log. run splices the plug-in class name, the
 * operation and the bills into a case.
 */
package kd.mpscmm.msplan.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class ResourceCheckJobsTest {

    /**
     * The main-entity fragment, inserted into STORE and into bills through the %1$s positional
     * placeholder.
     */
    private static final String MAIN = "\"mainentity\": {\"entity\": \"bos_entityobject\", \"id\": \"pm_om\"}";
    private static final String STORE = """
            "store": {"msplan_resourcecheck": [
              {"id": 9, "number": "RC0", "name": "Stock", "checkrange": "A", "isdefault": true, %1$s, "bizresultfieldnumber": "qty"},
              {"id": 10, "number": "RC10", "name": "Capacity", "checkrange": "A", "status": "C"},
              {"id": 20, "number": "G20", "checkrange": "B", "status": "C",
               "groupcheckentry": [{"id": 21, "resourcecheckitem": {"entity": "msplan_resourcecheck", "id": 10}}]},
              {"id": 30, "number": "G30", "checkrange": "B", "status": "A",
               "groupcheckentry": [{"id": 31, "resourcecheckitem": {"entity": "msplan_resourcecheck", "id": 9}}]},
              {"id": 40, "number": "RC40", "checkrange": "A"}],
             "msplan_checkresult": [{"id": 1, "resourcecheck": 9}, {"id": 2, "resourcecheck": 40}],
             "msplan_resourcechecklog": [{"id": 1, "resourcecheck": 40}]}""".formatted(MAIN);

    private static JsonObject run(String plugin, String operation, String bills) {
        return Cases.run("""
                {"user": 7, "entity": "msplan_resourcecheck", "operation": "%s",
                 "plugins": ["kd.mpscmm.msplan.opplugin.resourcecheck.%s"], %s, "data": %s}
                """.formatted(operation, plugin, STORE, bills));
    }

    @Test
    void auditStampsValidSchemesAndRefusesFaultyOnes() {
        // Bill 1 has brackets that balance across rows, while bill 2 closes a bracket too early in
        // row 1. Bill 3 has no main entity and an unclosed bracket, and bill 4 reuses result field
        // qty of default check 9 on the same main entity. Group 5 gives check 10 the same priority
        // 5 as check 9 while naming check 9 as its result item.
        JsonObject result = run("ResourceCheckOpplugin", "audit", """
                [{"id": 1, "number": "RC1", "checkrange": "A", "status": "B", "enable": "1", "isdefault": true, %1$s,
                  "bizresultfieldnumber": "amount", "checklogicentry": [{"leftchar": "(("}, {"rightchar": ")"}, {"rightchar": ")"}]},
                 {"id": 2, "number": "RC2", "checkrange": "A", "status": "B", %1$s,
                  "checklogicentry": [{"leftchar": "(", "rightchar": "))"}, {"leftchar": "("}]},
                 {"id": 3, "number": "RC3", "checkrange": "A", "status": "B", "checklogicentry": [{"leftchar": "("}]},
                 {"id": 4, "number": "RC4", "checkrange": "A", "status": "B", "isdefault": true, %1$s, "bizresultfieldnumber": "qty"},
                 {"id": 5, "number": "G5", "checkrange": "B", "status": "B", "groupcheckentry": [
                   {"resourcecheckitem": {"entity": "msplan_resourcecheck", "id": 9}, "itempriority": 5},
                   {"resourcecheckitem": {"entity": "msplan_resourcecheck", "id": 10}, "itempriority": 5,
                    "resultitem": {"entity": "msplan_resourcecheck", "id": 9}}]}]""".formatted(MAIN));

        JsonObject audited = Cases.stored(result, "msplan_resourcecheck", 1);
        assertEquals("C", audited.get("status").getAsString());
        assertEquals(7, audited.get("auditor").getAsLong());
        assertEquals(7, audited.get("enableuser").getAsLong());
        assertNotNull(audited.get("audittime"));
        assertNotNull(audited.get("enabletime"));
        // The test expects opnumber "opamount" for the result field "amount".
        assertEquals("opamount", audited.get("opnumber").getAsString());
        Map<String, String> errors = Cases.errors(result);
        assertEquals("判断逻辑第1行的右括号没有对应的左括号。", errors.get("2"));
        // Bill 3's two problems arrive as one message with no separator, unlike the " | " that
        // Cases.errors puts between separate errors.
        assertEquals("基础检查的主实体不能为空。判断逻辑的左括号与右括号数量不一致。", errors.get("3"));
        assertEquals("编码“RC4”的业务单据资源检查结果字段名称已存在于资源检查方案“[RC0]”中，请修改。", errors.get("4"));
        assertEquals("资源检查方案“Capacity”的优先级小于结果转范围“RC0”，请修改正确的优先级顺序。", errors.get("5"));
        assertEquals(4, errors.size());
        // Bill 2 is refused and therefore not stored.
        assertNull(Cases.stored(result, "msplan_resourcecheck", 2));
    }

    @Test
    void enableDisableSwapStampsAndUnauditIsRefusedWhileUsed() {
        // Enabling resets the disabler to 0 and the disable time to null.
        JsonObject enabled = run("ResourceCheckOpplugin", "enable", """
                [{"id": 1, "number": "RC1", "checkrange": "A", "enable": "0", "disableuser": 7, "disabletime": "2026-01-01 00:00:00"}]""");
        JsonObject bill = Cases.stored(enabled, "msplan_resourcecheck", 1);
        assertEquals("1", bill.get("enable").getAsString());
        assertEquals(7, bill.get("enableuser").getAsLong());
        assertEquals(0, bill.get("disableuser").getAsLong());
        assertTrue(bill.get("disabletime").isJsonNull());

        JsonObject disabled = run("ResourceCheckOpplugin", "disable", "[%s]".formatted(bill));
        bill = Cases.stored(disabled, "msplan_resourcecheck", 1);
        assertEquals(7, bill.get("disableuser").getAsLong());
        assertEquals(0, bill.get("enableuser").getAsLong());
        assertTrue(bill.get("enabletime").isJsonNull());

        // Check 10 is used by audited group 20, so its unaudit is refused. Check 9 is used only by
        // group 30, which has status A, so it is unaudited.
        JsonObject unaudit = run("ResourceCheckOpplugin", "unaudit", """
                [{"id": 10, "number": "RC10", "checkrange": "A", "status": "C"}, {"id": 9, "number": "RC0", "checkrange": "A", "status": "C"}]""");
        assertEquals(Map.of("10", "编码“RC10”存在于组合检查“[G20]”的子项分录中，请先反审核组合检查项点后再对本资源检查进行反审核操作。"),
                Cases.errors(unaudit));
        assertEquals("A", Cases.stored(unaudit, "msplan_resourcecheck", 9).get("status").getAsString());
    }

    @Test
    void deleteRefusesDefaultAndUsedChecksAndRemovesResultsAndLogs() {
        // Check 9 is default, has a check result and belongs to group 30, and check 10 belongs to
        // group 20. Check 40 is in no group, although it has a result and a log.
        JsonObject result = run("ResourceCheckDeleteOpplugin", "delete", """
                [{"id": 9, "number": "RC0", "checkrange": "A", "isdefault": true},
                 {"id": 10, "number": "RC10", "checkrange": "A", "isdefault": false}, {"id": 40, "number": "RC40", "checkrange": "A"}]""");
        Map<String, String> errors = Cases.errors(result);
        // Bill 9 gets two separate errors, which Cases.errors joins with " | " in the order they
        // were reported.
        assertEquals("编码“RC0” 业务单据列表已进行资源检查，不能进行删除。 | "
                + "编码“RC0”存在于组合检查“[G30]”的子项分录中，请先删除组合检查项点后再对本资源检查进行删除操作。", errors.get("9"));
        assertEquals("编码“RC10”存在于组合检查“[G20]”的子项分录中，请先删除组合检查项点后再对本资源检查进行删除操作。", errors.get("10"));
        assertEquals(2, errors.size());
        assertNotNull(Cases.stored(result, "msplan_resourcecheck", 10));
        // Deleting check 40 also removes its check result 2 and its log, while result 1 of the
        // kept check 9 stays.
        assertNull(Cases.stored(result, "msplan_resourcecheck", 40));
        assertNotNull(Cases.stored(result, "msplan_checkresult", 1));
        assertNull(Cases.stored(result, "msplan_checkresult", 2));
        assertEquals(0, Cases.storedCount(result, "msplan_resourcechecklog"));
    }
}

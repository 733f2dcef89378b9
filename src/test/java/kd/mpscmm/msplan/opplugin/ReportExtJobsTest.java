/*
 * Tests the status operations of the report extension model plug-in. Each run stores user 7 and
 * processes the given bills under one operation. The tests then feed a stored bill back into the
 * opposite operation, to check that the stamps set by one operation are cleared by the other.
 */
package kd.mpscmm.msplan.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class ReportExtJobsTest {

    /**
     * A reference to the stored user 7, written into bills as a base-data value.
     */
    private static final String USER = "{\"entity\": \"bos_user\", \"id\": 7}";

    private static JsonObject run(String operation, String bills) {
        return Cases.run("""
                {"user": 7, "entity": "msplan_reportextmodel", "operation": "%s",
                 "plugins": ["kd.mpscmm.msplan.opplugin.reportext.ReportExtModelOpPlugin"],
                 "store": {"bos_user": [{"id": 7, "number": "u7", "name": "Planner"}]}, "data": %s}
                """.formatted(operation, bills));
    }

    @Test
    void auditAndUnauditStampAndClearTheAuditor() {
        // Bill 1 is submitted (B) and so can be audited, while bill 2 is still A.
        JsonObject audited = run("audit", """
                [{"id": 1, "number": "M1", "status": "B"}, {"id": 2, "number": "M2", "status": "A"}]""");
        JsonObject bill = Cases.stored(audited, "msplan_reportextmodel", 1);
        assertEquals("C", bill.get("status").getAsString());
        assertEquals(7, bill.getAsJsonObject("auditor").get("id").getAsLong());
        assertEquals("bos_user", bill.getAsJsonObject("auditor").get("entity").getAsString());
        assertTrue(bill.has("audittime") && !bill.get("audittime").isJsonNull());
        assertEquals(Map.of("2", "编码“M2”的数据不是已提交状态，不能审核。"), Cases.errors(audited));
        // The refused bill 2 is left exactly as it came in, with no auditor added.
        assertEquals("A", Cases.entity(audited, 1).get("status").getAsString());
        assertTrue(!Cases.entity(audited, 1).has("auditor"));

        // The audited bill's JSON is fed back as the only bill of an unaudit run.
        JsonObject unaudited = run("unaudit", "[%s]".formatted(bill));
        bill = Cases.stored(unaudited, "msplan_reportextmodel", 1);
        assertEquals("A", bill.get("status").getAsString());
        assertTrue(bill.get("auditor").isJsonNull() && bill.get("audittime").isJsonNull());
    }

    @Test
    void enableAndDisableSwapTheirStampsAndRefuseTheWrongState() {
        // Bill 1 is disabled and carries a disabler and a time, which enabling must clear. Bill 2
        // is already enabled.
        JsonObject enabled = run("enable", """
                [{"id": 1, "number": "M1", "enable": "0", "disableor": %s, "disabletime": "2026-01-01 00:00:00"},
                 {"id": 2, "number": "M2", "enable": "1"}]""".formatted(USER));
        JsonObject bill = Cases.stored(enabled, "msplan_reportextmodel", 1);
        assertEquals("1", bill.get("enable").getAsString());
        assertEquals(7, bill.getAsJsonObject("enableor").get("id").getAsLong());
        assertTrue(bill.get("disableor").isJsonNull() && bill.get("disabletime").isJsonNull());
        assertEquals(Map.of("2", "编码“M2”的数据不是禁用状态，不能启用。"), Cases.errors(enabled));

        JsonObject disabled = run("disable", "[%s]".formatted(bill));
        bill = Cases.stored(disabled, "msplan_reportextmodel", 1);
        assertEquals("0", bill.get("enable").getAsString());
        assertEquals(7, bill.getAsJsonObject("disableor").get("id").getAsLong());
        assertTrue(bill.get("enableor").isJsonNull() && bill.get("enabletime").isJsonNull());
        // Running disable again on the now-disabled bill is refused.
        assertEquals(Map.of("1", "编码“M1”的数据不是启用状态，不能禁用。"), Cases.errors(run("disable", "[%s]".formatted(bill))));
    }
}

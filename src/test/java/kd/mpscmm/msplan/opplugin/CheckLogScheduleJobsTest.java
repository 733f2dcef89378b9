/*
 * Tests two operation plug-ins through the example pipeline: one copies check-log rows to
 * whitelist rows, and the schedule plan plug-in routes operation keys to its hooks. Each test
 * builds a case as JSON and runs it with Cases.run. It then reads either the stored whitelist rows
 * or a static log of hook calls.
 */
package kd.mpscmm.msplan.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msplan.opplugin.schedule.SchedulePlanOperationServicePlugin;

class CheckLogScheduleJobsTest {

    /** A schedule plan plug-in whose hooks record which of them ran, and on how many bills. */
    public static class RecordingSchedule extends SchedulePlanOperationServicePlugin {
        /**
         * Static and shared across runs, so routesEachKeyToItsHook clears it first. Each entry is
         * a hook name followed by the number of bills passed, so two bills give "execute2".
         */
        static final List<String> CALLS = new ArrayList<>();

        @Override
        protected void execute(DynamicObject[] datas) {
            CALLS.add("execute" + datas.length);
        }

        @Override
        protected void stop(DynamicObject[] datas) {
            CALLS.add("stop" + datas.length);
        }

        @Override
        protected void unLock(DynamicObject[] datas) {
            CALLS.add("unLock" + datas.length);
        }
    }

    @Test
    void copiesOneWhitelistRowPerDeduplicationKey() {
        // The assertions expect one whitelist row each for rows 1, 3 and 4, by error type. Row 2,
        // row 5 and row 6, which has a blank error type, add no row of their own.
        JsonObject result = Cases.run("""
                {"user": 7, "entity": "msplan_metasql_checklog", "operation": "towhitelist",
                 "plugins": ["kd.mpscmm.msplan.opplugin.metacheck.CheckLog2WhiteListOp"],
                 "data": [
                   {"id": 1, "appid": "msplan", "errortype": "1", "metadatakey": "k1", "tablename": "t1", "sqlname": "a.sql"},
                   {"id": 2, "appid": "msplan", "errortype": "3", "metadatakey": "k1", "tablename": "t1", "sqlname": "b.sql"},
                   {"id": 3, "appid": "msplan", "errortype": "2", "metadatakey": "k2", "tablename": "t1"},
                   {"id": 4, "appid": "msplan", "errortype": "5", "sqlname": "a.sql"},
                   {"id": 5, "appid": "msplan", "errortype": "6", "sqlname": "a.sql", "tablename": "t9"},
                   {"id": 6, "appid": "msplan", "errortype": " ", "sqlname": "c.sql"}]}
                """);

        Set<String> rows = new HashSet<>();
        for (JsonElement row : result.getAsJsonObject("store").getAsJsonArray("msplan_metasql_whitelist")) {
            JsonObject white = row.getAsJsonObject();
            // Every stored whitelist row carries the running user, 7, as its creator.
            assertEquals(7, white.get("creator").getAsLong());
            rows.add(white.get("errortype").getAsString());
        }
        assertEquals(3, Cases.storedCount(result, "msplan_metasql_whitelist"));
        assertEquals(Set.of("1", "2", "5"), rows);
    }

    @Test
    void routesEachKeyToItsHook() {
        RecordingSchedule.CALLS.clear();
        // "save" runs last and has no recorded hook, so the expected log keeps only three entries.
        for (String key : new String[]{"immediateexecute", "immediatestop", "releaselock", "save"}) {
            Cases.run("""
                    {"user": 7, "entity": "msplan_scheduleplan", "operation": "%s",
                     "plugins": ["kd.mpscmm.msplan.opplugin.CheckLogScheduleJobsTest$RecordingSchedule"],
                     "data": [{"id": 1}, {"id": 2}]}
                    """.formatted(key));
        }
        // The list is compared in order, so the hooks must fire in the same order as the keys are
        // run.
        assertEquals(List.of("execute2", "stop2", "unLock2"), RecordingSchedule.CALLS);
    }
}

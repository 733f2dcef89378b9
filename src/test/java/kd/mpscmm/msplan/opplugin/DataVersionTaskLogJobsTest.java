/*
 * Tests clearing old data versions through a data-sync service registered with
 * DispatchServiceHelper, and the manual shutdown of task logs. clearHistory builds one version
 * bill with three history entries, aged 31, 5 and 40 days. history reduces an entry to its status
 * followed by its sub-entry count, for example "D0".
 */
package kd.mpscmm.msplan.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import standin.DataSyncService;

class DataVersionTaskLogJobsTest {

    /** A data-sync service that refuses every clearing. */
    public static class FailingSync {
        /**
         * Answers every call with ok false and the message "down", which the run then reports as
         * its failure text.
         */
        public Map<String, Object> batchClearDatas(Long[] versionIds, Object first, Object second) {
            return Map.of("ok", false, "em", "down");
        }
    }

    private static JsonObject clearHistory(int clearDays) {
        // Start times are computed from the current time in this pattern, so each entry's age
        // stays the same whenever the test runs.
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return Cases.run("""
                {"user": 7, "entity": "msplan_dataversion", "operation": "clearhis",
                 "plugins": ["kd.mpscmm.msplan.opplugin.datavs.DataVersionClearHisOp"],
                 "data": [{"id": 1, "cleardays": %d, "hisentity": [
                   {"id": 11, "activestatus": "A", "startdatetime": "%s", "tblsubentryentity": [{"id": 111}]},
                   {"id": 12, "activestatus": "A", "startdatetime": "%s", "tblsubentryentity": [{"id": 121}]},
                   {"id": 13, "activestatus": "D", "startdatetime": "%s", "tblsubentryentity": [{"id": 131}]}]}]}
                """.formatted(clearDays, LocalDateTime.now().minusDays(31).format(format),
                LocalDateTime.now().minusDays(5).format(format), LocalDateTime.now().minusDays(40).format(format)));
    }

    private static String history(JsonObject bill, int index) {
        JsonObject entry = bill.getAsJsonArray("hisentity").get(index).getAsJsonObject();
        return entry.get("activestatus").getAsString() + entry.getAsJsonArray("tblsubentryentity").size();
    }

    @Test
    void clearsHistoryVersionsOlderThanTheConfiguredDays() {
        // With 30 days, entry 0 at 31 days is marked D and emptied, and entry 1 at 5 days stays.
        // Entry 2 is already D and keeps its sub-entry.
        JsonObject bill = Cases.stored(clearHistory(30), "msplan_dataversion", 1);
        assertEquals("D0", history(bill, 0));
        assertEquals("A1", history(bill, 1));
        assertEquals("D1", history(bill, 2));

        // With 0 days, even the 31-day entry stays active with its sub-entry.
        assertEquals("A1", history(Cases.stored(clearHistory(0), "msplan_dataversion", 1), 0));
    }

    @Test
    void failingServiceEndsTheRunWithNothingMarked() {
        // The registration is global, so the finally block restores the standard DataSyncService
        // for later tests.
        DispatchServiceHelper.register("msplan", "IMMCDataSyncService", new FailingSync());
        try {
            JsonObject result = clearHistory(30);
            assertEquals("清理数据服务异常。down", result.get("failure").getAsString());
            // The bill as it entered the run, entity 0, is unchanged, and no version row is
            // stored.
            assertEquals("A1", history(Cases.entity(result, 0), 0));
            assertNull(Cases.stored(result, "msplan_dataversion", 1));
        } finally {
            DispatchServiceHelper.register("msplan", "IMMCDataSyncService", new DataSyncService());
        }
    }

    @Test
    void shutDownEndsRunningLogsOnly() {
        // Log 1 runs from 10:00:00 to 10:05:00, and log 2 has already finished. The same rows
        // serve as both the store and the bills.
        String logs = """
                [{"id": 1, "status": "RUNNING", "progress": 0, "starttime": "2026-12-01 10:00:00", "endtime": "2026-12-01 10:05:00"},
                 {"id": 2, "status": "FINISH", "progress": 100}]""";
        JsonObject result = Cases.run("""
                {"user": 7, "entity": "msplan_tasklog", "operation": "shutdown",
                 "plugins": ["kd.mpscmm.msplan.opplugin.distribute.TaskLogShutDownOp"],
                 "store": {"msplan_tasklog": %s}, "data": %s}
                """.formatted(logs, logs));

        JsonObject ended = Cases.stored(result, "msplan_tasklog", 1);
        assertEquals("TERMINATE", ended.get("status").getAsString());
        assertEquals(50, ended.get("progress").getAsInt());
        // The duration is end minus start in milliseconds: 5 minutes × 60000 = 300000.
        assertEquals(300000L, ended.get("duration").getAsLong());
        assertEquals(Map.of("2", "任务运行状态非运行中，禁止手动结束任务。"), Cases.errors(result));
        assertEquals("FINISH", Cases.stored(result, "msplan_tasklog", 2).get("status").getAsString());
    }

    @Test
    void runningLogThatIsNoLongerStoredFailsTheRun() {
        // The bill says RUNNING, but the store holds no log 3. The whole run therefore fails and
        // stores nothing.
        JsonObject result = Cases.run("""
                {"user": 7, "entity": "msplan_tasklog", "operation": "shutdown",
                 "plugins": ["kd.mpscmm.msplan.opplugin.distribute.TaskLogShutDownOp"],
                 "data": [{"id": 3, "status": "RUNNING", "progress": 10}]}
                """);
        assertTrue(result.get("failure").getAsString().endsWith("任务日志3不存在或已不在运行中，无法结束任务。"));
        assertEquals(0, Cases.storedCount(result, "msplan_tasklog"));
    }
}

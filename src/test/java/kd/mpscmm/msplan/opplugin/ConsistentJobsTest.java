/*
 * Tests the consistency-verification plug-ins. Saving a config brings rule sets in line, deleting
 * one removes its group's rule sets, getsupplier fills in quota suppliers, and submit checks rule
 * dimensions. Each test passes a store and bills as JSON to Cases.run. It then reads the stored
 * rows, the errors keyed by bill pk, and the failure field, which is JSON null when the run
 * completed.
 */
package kd.mpscmm.msplan.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class ConsistentJobsTest {

    /**
     * Collects one field from each row of an entry array into a set of strings, so the entry's
     * order and duplicates do not matter. It throws if the entry is absent, because the array is
     * then null.
     */
    private static Set<String> values(JsonObject row, String entry, String field) {
        Set<String> values = new HashSet<>();
        for (JsonElement e : row.getAsJsonArray(entry)) {
            values.add(e.getAsJsonObject().get(field).getAsString());
        }
        return values;
    }

    @Test
    void saveBringsRuleSetsInLineAndCreatesMissingOnes() throws IOException {
        // The path resolves against the working directory of the test run.
        JsonObject result = Cases.run(Files.readString(Path.of("example/sample-case.json")));

        assertTrue(result.get("failure").isJsonNull());
        // Stored rule set 10 must end with exactly the save and submit operation keys, whatever it
        // held before.
        assertEquals(Set.of("save", "submit"), values(Cases.stored(result, "bos_opbizruleset", 10), "entryentity", "operationkey"));
        // The created rule set is read at index 1, after the existing rule set 10 at index 0.
        JsonObject created = result.getAsJsonObject("store").getAsJsonArray("bos_opbizruleset").get(1).getAsJsonObject();
        assertEquals("pm_requirapplybill", created.get("objecttype").getAsString());
        assertEquals("1", created.get("enabled").getAsString());
        assertEquals(Set.of("submit"), values(created, "entryentity", "operationkey"));
    }

    @Test
    void deleteRemovesTheGroupsRuleSetsForItsBills() {
        // Group G1 owns rule sets 10 and 11, for pm_a and pm_b. The bill being deleted points at
        // group 1 and object pm_a.
        JsonObject result = Cases.run("""
                {"user": 7, "entity": "msplan_consistverifysconf", "operation": "delete",
                 "plugins": ["kd.mpscmm.msplan.opplugin.consistent.ConsistVerifySconfDeleteOp"],
                 "store": {
                   "msplan_consistgroup": [{"id": 1, "number": "G1"}, {"id": 2, "number": "G2"}],
                   "bos_opbizruleset": [{"id": 10, "opbizrule": "G1", "objecttype": "pm_a"},
                                        {"id": 11, "opbizrule": "G1", "objecttype": "pm_b"},
                                        {"id": 12, "opbizrule": "G2", "objecttype": "pm_a"}],
                   "msplan_consistverifysconf": [{"id": 5, "billoperation": "save"}]},
                 "data": [{"id": 5, "group": {"entity": "msplan_consistgroup", "id": 1},
                           "billobject": {"entity": "bos_entityobject", "id": "pm_a"}, "billoperation": "save"}]}
                """);

        // Only the rule set that matches both group number G1 and object pm_a is removed: 11
        // differs in object and 12 in group.
        assertNull(Cases.stored(result, "bos_opbizruleset", 10));
        assertNotNull(Cases.stored(result, "bos_opbizruleset", 11));
        assertNotNull(Cases.stored(result, "bos_opbizruleset", 12));
        // The deleted config row itself also leaves the store.
        assertEquals(0, Cases.storedCount(result, "msplan_consistverifysconf"));
    }

    @Test
    void getSupplierFetchesQuotaSuppliersAndRefusesRulesWithoutThem() {
        // Org 101 is not a purchasing org but has a default relation of view type 02 to purchasing
        // org 100, while org 102 has none. Under scheme 50 and org 100, material 200 has suppliers
        // 401, 402 and 403, the last with ratio 0. Group 301 covers materials 201 and 202.
        JsonObject result = Cases.run("""
                {"user": 7, "entity": "msplan_consistencyrules", "operation": "getsupplier",
                 "plugins": ["kd.mpscmm.msplan.opplugin.consistent.ConsistentRuleStandGetSupplierOp"],
                 "store": {
                   "bos_org": [{"id": 100, "name": "Buyer", "fispurchase": true}, {"id": 101, "name": "Plant", "fispurchase": false},
                               {"id": 102, "name": "Lonely", "fispurchase": false}],
                   "bos_org_relation": [{"id": 1, "fromorg": 101, "toorg": 100, "viewtype": "02", "isdefault": true}],
                   "msbd_quotascheme": [{"id": 50, "number": "QS", "name": "Quota"}],
                   "bd_material": [{"id": 200}, {"id": 201, "group": 301}, {"id": 202, "group": 301}],
                   "msbd_quota": [{"id": 1, "quotascheme": 50, "org": 100, "material": 200, "supplier": 401, "ratio": 60},
                                  {"id": 2, "quotascheme": 50, "org": 100, "material": 200, "supplier": 402, "ratio": 40},
                                  {"id": 3, "quotascheme": 50, "org": 100, "material": 200, "supplier": 403, "ratio": 0},
                                  {"id": 4, "quotascheme": 50, "org": 100, "material": 201, "supplier": 404, "ratio": 100},
                                  {"id": 5, "quotascheme": 50, "org": 100, "material": 202, "supplier": 405, "ratio": 100}]},
                 "data": [
                   {"id": 1, "number": "R1", "quotaschemeid": 50, "org": {"entity": "bos_org", "id": 100},
                    "mainmaterial": {"entity": "bd_material", "id": 200}, "mulsupplier": [{"fbasedataid_id": 999}]},
                   {"id": 2, "number": "R2", "quotaschemeid": 50, "org": {"entity": "bos_org", "id": 101},
                    "materialgroup": {"entity": "bd_materialgroup", "id": 301}},
                   {"id": 3, "number": "R3", "quotaschemeid": 50, "org": {"entity": "bos_org", "id": 100}},
                   {"id": 4, "number": "R4", "quotaschemeid": 50, "org": {"entity": "bos_org", "id": 102},
                    "mainmaterial": {"entity": "bd_material", "id": 200}}]}
                """);

        // Rule 1's old supplier 999 is replaced, and supplier 403, whose ratio is 0, is left out.
        assertEquals(Set.of("401", "402"), values(Cases.stored(result, "msplan_consistencyrules", 1), "mulsupplier", "fbasedataid_id"));
        // Rule 2 has only a material group and org 101, yet it gets the suppliers that org 100
        // holds for materials 201 and 202.
        assertEquals(Set.of("404", "405"), values(Cases.stored(result, "msplan_consistencyrules", 2), "mulsupplier", "fbasedataid_id"));
        Map<String, String> errors = Cases.errors(result);
        assertEquals("R3：不存在主物料或者物料分类，无法获取配额供应商。", errors.get("3"));
        assertEquals("R4：生产组织“Lonely”不是采购组织或者不存在委托的采购组织，无法获取配额供应商。", errors.get("4"));
        // Rule 3 has neither a main material nor a material group. Rule 4's org is neither a
        // purchasing org nor related to one.
        assertEquals(2, errors.size());
        // Only the two rules that received suppliers are stored.
        assertEquals(2, Cases.storedCount(result, "msplan_consistencyrules"));
    }

    @Test
    void submitChecksSuppliersEmptyAndDuplicateDimensions() {
        // Template for a rule bill with an id, a number and raw JSON dimension fields spliced in.
        // Every rule uses org 100 and rule type 60.
        String rule = """
                {"id": %d, "number": "%s", "org": {"entity": "bos_org", "id": 100},
                 "ruletype": {"entity": "msplan_consistrulestype", "id": 60}, %s}""";
        // R0, with id 70, is both stored already and submitted as the first bill, so its own
        // stored copy is not counted as a duplicate.
        String stored = rule.formatted(70, "R0", """
                "customer": {"entity": "bd_customer", "id": 500}, "mainmaterial": {"entity": "bd_material", "id": 200},
                "mulsupplier": [{"fbasedataid_id": 401}]""");
        // Rule type 60 is type A, with the dimensions customer and main material. R1 has no
        // suppliers, R2 has no customer, and R3 repeats R0's customer and material with a
        // different supplier.
        JsonObject result = Cases.run("""
                {"user": 7, "entity": "msplan_consistencyrules", "operation": "submit",
                 "plugins": ["kd.mpscmm.msplan.opplugin.consistent.ConsistentRuleStandSubmitOp"],
                 "store": {
                   "msplan_consistrulestype": [{"id": 60, "ruletype": "A", "entryentity": [
                       {"id": 61, "dimenfieldflag": "customer", "dimenfieldname": "客户"},
                       {"id": 62, "dimenfieldflag": "mainmaterial", "dimenfieldname": "主物料"}]}],
                   "msplan_consistencyrules": [%s]},
                 "data": [%s, %s, %s, %s]}
                """.formatted(stored, stored,
                rule.formatted(71, "R1", """
                        "customer": {"entity": "bd_customer", "id": 501}, "mainmaterial": {"entity": "bd_material", "id": 200}"""),
                rule.formatted(72, "R2", """
                        "mainmaterial": {"entity": "bd_material", "id": 200}, "mulsupplier": [{"fbasedataid_id": 401}]"""),
                rule.formatted(73, "R3", """
                        "customer": {"entity": "bd_customer", "id": 500}, "mainmaterial": {"entity": "bd_material", "id": 200},
                        "mulsupplier": [{"fbasedataid_id": 402}]""")));

        Map<String, String> errors = Cases.errors(result);
        assertEquals("一致性规则类型等于客户指定或者合规限定时，供应商不允许为空。", errors.get("71"));
        assertEquals("规则维度“客户”不允许为空。", errors.get("72"));
        // R3 clashes with R0 although its supplier differs, so suppliers are not part of the
        // compared combination.
        assertEquals("“客户”，“主物料”的组合值与其他表单重复，请至少修改一项。", errors.get("73"));
        assertEquals(3, errors.size());
        // R0 passes the checks and is stored with status B.
        assertEquals("B", Cases.stored(result, "msplan_consistencyrules", 70).get("status").getAsString());
        assertTrue(result.get("failure").isJsonNull());
    }
}

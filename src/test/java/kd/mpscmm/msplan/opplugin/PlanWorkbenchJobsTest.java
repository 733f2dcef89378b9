/*
 * Tests two save plug-ins, one for key-indicator formulas and one for plan scheme entries.
 * Indicator bills are saved against three stored indicators: REV and COST of type A, and MARGIN of
 * type B defined as REV - COST. Formulas can therefore refer to them by number. Each test reads
 * the errors by bill pk and checks which bills were stored.
 */
package kd.mpscmm.msplan.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class PlanWorkbenchJobsTest {

    /**
     * A fragment spliced raw into the case JSON as its store member.
     */
    private static final String STORED_INDICATORS = """
            "store": {"msplan_keyindicator": [
              {"id": 1, "number": "REV", "type": "A"}, {"id": 2, "number": "COST", "type": "A"},
              {"id": 3, "number": "MARGIN", "type": "B", "formula": "REV - COST"}]}""";

    private static JsonObject saveIndicators(String bills) {
        return Cases.run("""
                {"user": 7, "entity": "msplan_keyindicator", "operation": "save",
                 "plugins": ["kd.mpscmm.msplan.opplugin.planworkbench.KeyindicatorSaveOp"], %s, "data": %s}
                """.formatted(STORED_INDICATORS, bills));
    }

    private static JsonObject saveScheme(String bills) {
        return Cases.run("""
                {"user": 7, "entity": "msplan_planscheme", "operation": "save",
                 "plugins": ["kd.mpscmm.msplan.opplugin.planworkbench.PlanSchemeSaveOp"], "data": %s}
                """.formatted(bills));
    }

    @Test
    void formulaUsingStoredIndicatorsIsSaved() {
        // Combines unary minus, parentheses, division, multiplication, a decimal and stored
        // numbers, all of which must parse and resolve without error.
        JsonObject result = saveIndicators("""
                [{"id": 10, "number": "PROFIT", "type": "B", "formula": "-(REV - COST) / 2 * MARGIN + 1.5"}]""");
        assertEquals(0, result.getAsJsonArray("errors").size());
        assertNotNull(Cases.stored(result, "msplan_keyindicator", 10));
    }

    @Test
    void refusesUnknownNumbersSyntaxErrorsAndCycles() {
        // Bill 2 resaves stored COST with a formula on MARGIN, and MARGIN already uses COST, which
        // closes a cycle. X0 uses MARGIN, and TXT has an incomplete formula but is of type A.
        JsonObject result = saveIndicators("""
                [{"id": 14, "number": "X0", "type": "B", "formula": "MARGIN / 2"},
                 {"id": 11, "number": "X1", "type": "B", "formula": "REV + NOPE"},
                 {"id": 12, "number": "X2", "type": "B", "formula": "REV * (COST"},
                 {"id": 2, "number": "COST", "type": "B", "formula": "MARGIN * 2"},
                 {"id": 13, "number": "TXT", "type": "A", "formula": "REV +"}]""");

        Map<String, String> errors = Cases.errors(result);
        assertEquals("指标“X1”的公式引用了不存在的指标“NOPE”。", errors.get("11"));
        assertTrue(errors.get("12").startsWith("指标“X2”的公式语法错误："), errors.get("12"));
        assertEquals("指标“COST”的公式存在循环引用：COST → MARGIN → COST。", errors.get("2"));
        assertEquals(3, errors.size());
        // TXT, of type A, is stored despite its incomplete formula. X0 is stored although MARGIN
        // is part of the cycle through the resaved COST.
        assertNotNull(Cases.stored(result, "msplan_keyindicator", 13));
        assertNotNull(Cases.stored(result, "msplan_keyindicator", 14));
        assertNull(Cases.stored(result, "msplan_keyindicator", 11));
    }

    @Test
    void syntaxErrorsAndSelfReferenceAreNamed() {
        // Each formula shows one kind of error: an incomplete end, a number right after a name,
        // "1." followed by an operator, a reference to itself, and a two-bill cycle.
        JsonObject result = saveIndicators("""
                [{"id": 21, "number": "A1", "type": "B", "formula": "REV +"},
                 {"id": 22, "number": "A2", "type": "B", "formula": "REV 2"},
                 {"id": 23, "number": "A3", "type": "B", "formula": "1. + REV"},
                 {"id": 24, "number": "A4", "type": "B", "formula": "A4 + 1"},
                 {"id": 25, "number": "A5", "type": "B", "formula": "A6"},
                 {"id": 26, "number": "A6", "type": "B", "formula": "(A5)"}]""");

        Map<String, String> errors = Cases.errors(result);
        assertEquals("指标“A1”的公式语法错误：公式不完整。", errors.get("21"));
        // Positions count from 1 over the raw text, so in "REV 2" the 2 is the fifth character,
        // after the space.
        assertEquals("指标“A2”的公式语法错误：第5个字符“2”不符合公式语法。", errors.get("22"));
        // The + is the fourth character of "1. + REV", counting the space after "1.".
        assertEquals("指标“A3”的公式语法错误：第4个字符“+”不符合公式语法。", errors.get("23"));
        assertEquals("指标“A4”的公式存在循环引用：A4 → A4。", errors.get("24"));
        // Each side of the A5–A6 cycle is reported as a path that starts and ends with its own
        // number.
        assertEquals("指标“A5”的公式存在循环引用：A5 → A6 → A5。", errors.get("25"));
        assertEquals("指标“A6”的公式存在循环引用：A6 → A5 → A6。", errors.get("26"));
        assertEquals(6, errors.size());
    }

    @Test
    void rollingRowsStayWithinTheirMaximumAndWeekKindsDoNotMix() {
        // Bill 1's daily row asks for 367 periods. Bill 2 has 366 daily periods and a roll type A
        // row with 99 monthly periods. Bill 3 mixes week kind W with plan week kind PW.
        JsonObject result = saveScheme("""
                [{"id": 1, "entryentityds": [{"rolltype": "B", "periodtype": "M", "periodcount": 12},
                                             {"rolltype": "B", "periodtype": "D", "periodcount": 367}]},
                 {"id": 2, "entryentityds": [{"rolltype": "B", "periodtype": "D", "periodcount": 366},
                                             {"rolltype": "A", "periodtype": "M", "periodcount": 99}]},
                 {"id": 3, "entryentityds": [{"rolltype": "A", "periodtype": "W", "periodcount": 1},
                                             {"rolltype": "A", "periodtype": "PW", "periodcount": 1},
                                             {"rolltype": "B", "periodtype": "PW", "periodcount": 2}]}]""");

        Map<String, String> errors = Cases.errors(result);
        // Rows are numbered from 1, so the second entry is reported as row 2.
        assertEquals("分录第2行周期类型为日，期数不能超过366。", errors.get("1"));
        assertEquals("计划周与周不可同时使用，请统一选择其中一种。", errors.get("3"));
        assertEquals(2, errors.size());
        // Bill 2 is stored, so 366 daily periods is allowed, and 99 months in a roll type A row is
        // not refused.
        assertNotNull(Cases.stored(result, "msplan_planscheme", 2));
    }

    @Test
    void countsAtMostTenDimensionsBesideQtyAndDatetime() {
        // Starts with qty and datetime, which the limit ignores, then adds dim1 to dim10. Bill 2
        // appends dim11, which makes eleven.
        StringBuilder ten = new StringBuilder("{\"planname\": \"qty\"}, {\"planname\": \"datetime\"}");
        for (int i = 1; i <= 10; i++) {
            ten.append(", {\"planname\": \"dim").append(i).append("\"}");
        }
        JsonObject result = saveScheme("""
                [{"id": 1, "entryentitpds": [%s]}, {"id": 2, "entryentitpds": [%s, {"planname": "dim11"}]}]"""
                .formatted(ten, ten));

        // Only bill 2 fails, so ten extra dimensions is the inclusive maximum.
        assertEquals(Map.of("2", "除“数量”、“时间”以外的计划维度不能超过10个。"), Cases.errors(result));
        assertNotNull(Cases.stored(result, "msplan_planscheme", 1));
    }
}

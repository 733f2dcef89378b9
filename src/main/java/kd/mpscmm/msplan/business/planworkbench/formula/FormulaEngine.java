/*
 * Checks indicator formulas with a recursive-descent parser and returns the indicator codes they
 * use. Each call creates a fresh Parser holding the text, a cursor and the code set. expression,
 * term and factor call one another per the grammar in their comments, so * and / bind tighter than
 * + and -, and parentheses nest to any depth. It checks syntax only and computes no value; bad
 * input throws IllegalArgumentException with a 1-based position or an incomplete-formula message.
 */
package kd.mpscmm.msplan.business.planworkbench.formula;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/**
 * 指标公式引擎
 * <p>
 * 公式由数字、指标编码（字母或“_”开头，后接字母、数字或“_”）、+ - * /、负号和括号组成。
 */
public class FormulaEngine {

    /**
     * The shared instance holds no state, since all parsing state lives in the Parser made per
     * call.
     */
    private static final FormulaEngine INSTANCE = new FormulaEngine();

    private FormulaEngine() {
    }

    public static FormulaEngine getInstance() {
        return INSTANCE;
    }

    /**
     * 解析公式，返回其引用的指标编码（按出现顺序）
     *
     * @throws IllegalArgumentException 公式有语法错误时，消息说明错误所在
     */
    public Set<String> parseIndicators(String formula) {
        Parser parser = new Parser(formula);
        parser.expression();
        // expression stops at the first character it cannot continue with, so leftover text, such
        // as the ) in a+b) or the c at position 4 in ab c, is reported here.
        if (parser.hasMore()) {
            throw parser.error();
        }
        return parser.indicators;
    }

    private static final class Parser {
        private final String text;
        /**
         * Insertion-ordered and free of duplicates, so a+b*a gives a, b.
         */
        private final Set<String> indicators = new LinkedHashSet<>();
        private int pos;

        private Parser(String text) {
            this.text = text;
        }

        // expression := term (("+" | "-") term)*
        private void expression() {
            term();
            while (accept('+') || accept('-')) {
                term();
            }
        }

        // term := factor (("*" | "/") factor)*
        private void term() {
            factor();
            while (accept('*') || accept('/')) {
                factor();
            }
        }

        // factor := "-" factor | "(" expression ")" | number | indicator
        private void factor() {
            // Unary minus may repeat, so --1 and -(a) are valid.
            if (accept('-')) {
                factor();
                return;
            }
            if (accept('(')) {
                expression();
                // For example, (a+b ends without ), so the message gives position 5, one past the
                // end.
                if (!accept(')')) {
                    throw new IllegalArgumentException(String.format(ResManager.loadKDString("第%s个字符处缺少右括号。",
                            "FormulaEngine_0", "mpscmm-msplan-opplugin"), pos + 1));
                }
                return;
            }
            if (hasMore() && (Character.isLetter(current()) || current() == '_')) {
                int start = pos;
                // Whitespace ends a code, because this loop checks the character directly instead
                // of calling hasMore.
                while (pos < text.length() && (Character.isLetterOrDigit(current()) || current() == '_')) {
                    pos++;
                }
                indicators.add(text.substring(start, pos));
            } else if (hasMore() && Character.isDigit(current())) {
                digits();
                // A decimal point needs digits on both sides: 1.5 passes, 1. fails as incomplete,
                // and 1.x fails at the x; .5 never reaches here and fails at the point.
                if (pos < text.length() && current() == '.') {
                    pos++;
                    if (pos == text.length() || !Character.isDigit(current())) {
                        throw error();
                    }
                    digits();
                }
            } else {
                throw error();
            }
        }

        private void digits() {
            while (pos < text.length() && Character.isDigit(current())) {
                pos++;
            }
        }

        private boolean accept(char c) {
            if (hasMore() && current() == c) {
                pos++;
                return true;
            }
            return false;
        }

        /** Skips spaces, then tells whether any character is left. */
        private boolean hasMore() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return pos < text.length();
        }

        private char current() {
            return text.charAt(pos);
        }

        private IllegalArgumentException error() {
            // hasMore skips spaces first, so trailing spaces still count as the end and give the
            // incomplete message.
            if (!hasMore()) {
                return new IllegalArgumentException(ResManager.loadKDString("公式不完整。", "FormulaEngine_1",
                        "mpscmm-msplan-opplugin"));
            }
            return new IllegalArgumentException(String.format(ResManager.loadKDString("第%1$s个字符“%2$s”不符合公式语法。",
                    "FormulaEngine_2", "mpscmm-msplan-opplugin"), pos + 1, current()));
        }
    }
}

/*
 * Tests Expression without the SDK. Bracketed names are bound by chained setVariable calls.
 * Comparisons and logic yield 1 or 0 as BigDecimal. Malformed rules and rules with unbound names
 * throw IllegalArgumentException from eval.
 */
package com.welmerix.appenrich.android.sdk.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.math.BigDecimal;

import org.junit.Test;

public class ExpressionTest {

    @Test
    public void evaluatesRulesOverBracketedParams() {
        Expression rule = new Expression("total[ALL] >= 100 && (count[SESSION] > 3 || sum[UPGRADE] = 100)");
        rule.setVariable("total[ALL]", "120").setVariable("count[SESSION]", "2").setVariable("sum[UPGRADE]", "100");
        // 120 >= 100 is true and 2 > 3 is false, while 100 = 100 is true. So true && (false ||
        // true) gives 1.
        assertEquals(BigDecimal.ONE, rule.eval());
        rule.setVariable("sum[UPGRADE]", "0");
        assertEquals(new BigDecimal(0), rule.eval());

        assertEquals(new BigDecimal(14), new Expression("2 + 3 * 4").eval());
        assertEquals(new BigDecimal(-2), new Expression("-(3 - 1)").eval());
        // The result 512 shows that ^ groups from the right, as 2 ^ 9. Grouping from the left
        // would give 64.
        assertEquals(new BigDecimal(512), new Expression("2 ^ 3 ^ 2").eval());
        // a zero at any scale equals the 0 that RatingManager compares with
        assertEquals(new BigDecimal(0), new Expression("1.50 - 1.5").eval());
    }

    @Test
    public void rejectsBadRules() {
        assertThrows(IllegalArgumentException.class, () -> new Expression("count[CRASH] > 1").eval());
        assertThrows(IllegalArgumentException.class, () -> new Expression("(1 + 2").eval());
        assertThrows(IllegalArgumentException.class, () -> new Expression("1 >").eval());
        assertThrows(IllegalArgumentException.class, () -> new Expression("1 # 2").eval());
    }
}

/*
 * Compiles an infix rule once into postfix (RPN) tokens and evaluates that list against string
 * variables on every eval. tokenize splits the text into numbers, names, operators and parentheses
 * and decides whether + and - are prefix; shuntingYard reorders the tokens by precedence and
 * associativity; eval runs the postfix list on a BigDecimal stack. The postfix list is cached in
 * rpn on first use, while variables are looked up at each eval, so values can change through
 * setVariable and the same rule can be evaluated again without reparsing.
 */
package com.welmerix.appenrich.android.sdk.logic;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates a rating rule such as "total[ALL] >= 100 && count[SESSION] > 3" over named numbers.
 * A name may carry a bracketed part, as the params do ("sum[UPGRADE]"). Supported: numbers,
 * parentheses, unary - + !, the binary operators ^ * / % + - < <= > >= = == != <> && ||.
 * A comparison or a logical operator gives 1 or 0; any non-zero number counts as true.
 */
public class Expression {

    /**
     * DECIMAL64 keeps 16 significant digits with half-even rounding; passing it lets divide round
     * a non-terminating quotient, so 1/3 gives 0.3333333333333333 instead of throwing
     * ArithmeticException.
     */
    private static final MathContext MATH_CONTEXT = MathContext.DECIMAL64;

    private enum Type {NUMBER, VARIABLE, UNARY, OPERATOR, OPEN, CLOSE}

    private static final class Token {
        final Type type;
        final String text;

        Token(Type type, String text) {
            this.type = type;
            this.text = text;
        }

        @Override
        public String toString() {
            // Unary minus and plus print with a trailing "u" so toRPN tells them from the binary
            // ones; "!" is only ever unary, so it prints as is.
            return type == Type.UNARY && !"!".equals(text) ? text + "u" : text;
        }
    }

    /**
     * Two-character operators come first because tokenize takes the first match: "<=" is read
     * whole, whereas with "<" earlier it would split into "<" and "=". "!" is last so "!=" wins
     * over it.
     */
    private static final String[] OPERATORS = {
            "<=", ">=", "==", "!=", "<>", "&&", "||",
            "^", "*", "/", "%", "+", "-", "<", ">", "=", "!"};

    private final String expression;
    /**
     * Keys must match the name exactly as written in the rule, brackets included, e.g.
     * "sum[UPGRADE]".
     */
    private final Map<String, String> variables = new HashMap<String, String>();
    /**
     * Filled by getRPN on the first toRPN or eval and reused afterwards; it stays null if parsing
     * throws, so the next call parses again.
     */
    private List<Token> rpn = null;

    public Expression(String expression) {
        this.expression = expression;
    }

    /**
     * The value is parsed as a number when the expression uses the name.
     */
    public Expression setVariable(String name, String value) {
        // A later call with the same name replaces the value, and the change shows on the next
        // eval because the postfix list holds names, not values.
        variables.put(name, value);
        return this;
    }

    /**
     * The rule in postfix order, tokens separated by spaces; unary minus prints as "-u".
     */
    public String toRPN() {
        StringBuilder sb = new StringBuilder();
        for (Token token : getRPN()) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(token);
        }
        return sb.toString();
    }

    /**
     * Trailing zeros are stripped, so a zero result always equals new BigDecimal(0).
     *
     * @throws IllegalArgumentException on a syntax error or a name with no value
     */
    public BigDecimal eval() {
        // Numbers and names push a value, operators pop their operands and push the result. For "2
        // + 3 * 4" the list is "2 3 4 * +": after the pushes * leaves 2 and 12, then + leaves 14.
        Deque<BigDecimal> stack = new ArrayDeque<BigDecimal>();
        for (Token token : getRPN()) {
            switch (token.type) {
                case NUMBER:
                    stack.push(new BigDecimal(token.text));
                    break;
                case VARIABLE:
                    String value = variables.get(token.text);
                    if (value == null) {
                        throw new IllegalArgumentException("Unknown variable " + token.text);
                    }
                    // trim lets a stored " 15 " parse; a value that is not a number makes
                    // BigDecimal throw NumberFormatException, which is an
                    // IllegalArgumentException.
                    stack.push(new BigDecimal(value.trim()));
                    break;
                case UNARY:
                    requireOperands(stack, 1, token);
                    stack.push(applyUnary(token.text, stack.pop()));
                    break;
                case OPERATOR:
                    requireOperands(stack, 2, token);
                    // The right operand is on top, so it is popped first; for "10 4 -" this gives
                    // 10 - 4 = 6, not -6.
                    BigDecimal right = stack.pop();
                    BigDecimal left = stack.pop();
                    stack.push(apply(token.text, left, right));
                    break;
                default:
                    throw new IllegalArgumentException("Mismatched parentheses in " + expression);
            }
        }
        // Any count but one means operands and operators don't match: an empty rule leaves 0
        // values, "1 2" leaves 2.
        if (stack.size() != 1) {
            throw new IllegalArgumentException("Invalid expression " + expression);
        }
        return stack.pop().stripTrailingZeros();
    }

    private static void requireOperands(Deque<BigDecimal> stack, int count, Token token) {
        if (stack.size() < count) {
            throw new IllegalArgumentException("Missing operand for " + token.text);
        }
    }

    private List<Token> getRPN() {
        if (rpn == null) {
            rpn = shuntingYard(tokenize());
        }
        return rpn;
    }

    private List<Token> tokenize() {
        List<Token> tokens = new ArrayList<Token>();
        String s = expression;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                int start = i;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                tokens.add(new Token(Type.NUMBER, s.substring(start, i)));
            } else if (Character.isLetter(c) || c == '_') {
                int start = i;
                while (i < s.length()) {
                    char ch = s.charAt(i);
                    if (ch == '[') {
                        int end = s.indexOf(']', i);
                        if (end < 0) {
                            throw new IllegalArgumentException("Missing ']' in " + s);
                        }
                        i = end + 1;
                    } else if (Character.isLetterOrDigit(ch) || ch == '_') {
                        i++;
                    } else {
                        break;
                    }
                }
                tokens.add(new Token(Type.VARIABLE, s.substring(start, i)));
            } else if (c == '(') {
                tokens.add(new Token(Type.OPEN, "("));
                i++;
            } else if (c == ')') {
                tokens.add(new Token(Type.CLOSE, ")"));
                i++;
            } else {
                String op = null;
                for (String candidate : OPERATORS) {
                    if (s.startsWith(candidate, i)) {
                        op = candidate;
                        break;
                    }
                }
                if (op == null) {
                    throw new IllegalArgumentException("Unknown character '" + c + "' at " + i + " in " + s);
                }
                Token previous = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
                // + and - are prefix when no operand can stand on their left: nothing before them,
                // or an operator, a unary or "(". In "3 - -2" the second "-" is unary and the
                // result is 5.
                boolean prefix = previous == null || previous.type == Type.OPERATOR
                        || previous.type == Type.UNARY || previous.type == Type.OPEN;
                if ("!".equals(op) || (prefix && ("-".equals(op) || "+".equals(op)))) {
                    tokens.add(new Token(Type.UNARY, op));
                } else {
                    tokens.add(new Token(Type.OPERATOR, op));
                }
                i += op.length();
            }
        }
        return tokens;
    }

    /**
     * Numbers and names go straight to the output; prefix operators and "(" wait on the stack; a
     * binary operator first pops every stacked operator that binds tighter, or equally tight when
     * it is left associative, stopping at "(". For "10 - 4 - 3" the second "-" pops the first,
     * giving "10 4 - 3 -" = 3.
     */
    private List<Token> shuntingYard(List<Token> tokens) {
        List<Token> output = new ArrayList<Token>();
        Deque<Token> stack = new ArrayDeque<Token>();
        for (Token token : tokens) {
            switch (token.type) {
                case NUMBER:
                case VARIABLE:
                    output.add(token);
                    break;
                case UNARY:
                case OPEN:
                    // A prefix operator pops nothing, since its operand still follows it.
                    stack.push(token);
                    break;
                case OPERATOR:
                    int precedence = precedence(token);
                    // ^ is right associative, the others left
                    boolean leftAssoc = !"^".equals(token.text);
                    while (!stack.isEmpty() && stack.peek().type != Type.OPEN) {
                        int top = precedence(stack.peek());
                        // With ^ right associative, "2 ^ 3 ^ 2" leaves the first ^ stacked, giving
                        // "2 3 2 ^ ^" = 2 ^ 9 = 512.
                        if (top > precedence || (top == precedence && leftAssoc)) {
                            output.add(stack.pop());
                        } else {
                            break;
                        }
                    }
                    stack.push(token);
                    break;
                case CLOSE:
                    // A ")" flushes operators back to its "(", which is then dropped, so no
                    // parenthesis reaches the output.
                    while (!stack.isEmpty() && stack.peek().type != Type.OPEN) {
                        output.add(stack.pop());
                    }
                    if (stack.isEmpty()) {
                        throw new IllegalArgumentException("Mismatched parentheses in " + expression);
                    }
                    stack.pop();
                    break;
            }
        }
        // Whatever is still stacked is emitted top first; a "(" left here was never closed.
        while (!stack.isEmpty()) {
            Token token = stack.pop();
            if (token.type == Type.OPEN) {
                throw new IllegalArgumentException("Mismatched parentheses in " + expression);
            }
            output.add(token);
        }
        return output;
    }

    /**
     * Unary operators bind tightest, above ^, so "-2 ^ 2" reads as (-2) ^ 2 = 4 and "!a && b" as
     * (!a) && b. Comparisons at 10 sit below + and -, so "a + 1 > b" compares the sum, and &&
     * above || makes "a || b && c" mean a || (b && c).
     */
    private static int precedence(Token token) {
        if (token.type == Type.UNARY) {
            return 50;
        }
        String op = token.text;
        if ("^".equals(op)) {
            return 40;
        } else if ("*".equals(op) || "/".equals(op) || "%".equals(op)) {
            return 30;
        } else if ("+".equals(op) || "-".equals(op)) {
            return 20;
        } else if ("&&".equals(op)) {
            return 4;
        } else if ("||".equals(op)) {
            return 2;
        }
        return 10; // comparisons
    }

    private static BigDecimal applyUnary(String op, BigDecimal value) {
        if ("-".equals(op)) {
            return value.negate();
        } else if ("!".equals(op)) {
            return bool(!isTrue(value));
        }
        // Unary plus returns the value unchanged.
        return value;
    }

    /**
     * Both operands are already evaluated, so && and || don't short-circuit: "0 && x" still fails
     * when x has no value. A zero divisor makes BigDecimal throw ArithmeticException.
     */
    private static BigDecimal apply(String op, BigDecimal left, BigDecimal right) {
        if ("+".equals(op)) {
            return left.add(right, MATH_CONTEXT);
        } else if ("-".equals(op)) {
            return left.subtract(right, MATH_CONTEXT);
        } else if ("*".equals(op)) {
            return left.multiply(right, MATH_CONTEXT);
        } else if ("/".equals(op)) {
            return left.divide(right, MATH_CONTEXT);
        } else if ("%".equals(op)) {
            return left.remainder(right, MATH_CONTEXT);
        } else if ("^".equals(op)) {
            // An integral exponent, zero in any scale included, goes through BigDecimal.pow, which
            // with a MathContext also takes negatives: 2 ^ -1 gives 0.5. intValueExact throws
            // ArithmeticException for an exponent outside int range. A fractional exponent goes
            // through double, so 4 ^ 0.5 gives 2 via Math.pow.
            if (right.signum() == 0 || right.stripTrailingZeros().scale() <= 0) {
                return left.pow(right.intValueExact(), MATH_CONTEXT);
            }
            return new BigDecimal(Math.pow(left.doubleValue(), right.doubleValue()), MATH_CONTEXT);
        } else if ("&&".equals(op)) {
            return bool(isTrue(left) && isTrue(right));
        } else if ("||".equals(op)) {
            return bool(isTrue(left) || isTrue(right));
        }
        // compareTo ignores scale, so "2.0 == 2" gives 1 where BigDecimal.equals would not.
        int cmp = left.compareTo(right);
        if ("<".equals(op)) {
            return bool(cmp < 0);
        } else if ("<=".equals(op)) {
            return bool(cmp <= 0);
        } else if (">".equals(op)) {
            return bool(cmp > 0);
        } else if (">=".equals(op)) {
            return bool(cmp >= 0);
        } else if ("=".equals(op) || "==".equals(op)) {
            return bool(cmp == 0);
        }
        // != and <>
        return bool(cmp != 0);
    }

    /**
     * Any non-zero value is true, e.g. -0.5; zero in any scale, such as 0.00, has signum 0 and is
     * false.
     */
    private static boolean isTrue(BigDecimal value) {
        return value.signum() != 0;
    }

    private static BigDecimal bool(boolean value) {
        return value ? BigDecimal.ONE : BigDecimal.ZERO;
    }
}

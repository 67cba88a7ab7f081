// Stand-in (see Node.java): an operator applied to one or two operand nodes.
package formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

public class ExpressionNode implements Node {
    public enum Type { ARITHMETIC }

    public enum Operator { NOP, NEGATE, ADD, SUBTRACT, MULTIPLY, DIVIDE }

    private final Type type;
    private final Operator operator;
    private final Node left;
    private final Node right;

    public ExpressionNode(Type type, Operator operator, Node left, Node right) {
        this.type = type;
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    /** Division by zero throws ArithmeticException; a variable with no value throws IllegalArgumentException. */
    @Override
    public BigDecimal evaluate(Map<String, BigDecimal> variables) {
        BigDecimal l = left.evaluate(variables);
        switch (operator) {
            case NOP: return l;
            case NEGATE: return l.negate();
            case ADD: return l.add(right.evaluate(variables));
            case SUBTRACT: return l.subtract(right.evaluate(variables));
            case MULTIPLY: return l.multiply(right.evaluate(variables));
            default: return l.divide(right.evaluate(variables), MathContext.DECIMAL128);
        }
    }
}

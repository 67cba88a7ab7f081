// Stand-in (see Node.java): parses a formula of numbers, variable names, + - * /, unary minus and parentheses.
package formula;

import java.math.BigDecimal;

public class Expression {
    private final String text;
    private int pos;

    public Expression(String text) {
        this.text = text;
    }

    /** Throws IllegalArgumentException for a formula that does not parse. */
    public Node parse() {
        pos = 0;
        Node node = sum();
        skipSpaces();
        if (pos < text.length()) throw new IllegalArgumentException("unexpected '" + text.charAt(pos) + "' at " + pos);
        return node;
    }

    private Node sum() {
        Node node = product();
        while (true) {
            if (accept('+')) node = binary(ExpressionNode.Operator.ADD, node, product());
            else if (accept('-')) node = binary(ExpressionNode.Operator.SUBTRACT, node, product());
            else return node;
        }
    }

    private Node product() {
        Node node = factor();
        while (true) {
            if (accept('*')) node = binary(ExpressionNode.Operator.MULTIPLY, node, factor());
            else if (accept('/')) node = binary(ExpressionNode.Operator.DIVIDE, node, factor());
            else return node;
        }
    }

    private Node factor() {
        if (accept('-')) return new ExpressionNode(ExpressionNode.Type.ARITHMETIC, ExpressionNode.Operator.NEGATE, factor(), null);
        if (accept('+')) return factor();
        if (accept('(')) {
            Node node = sum();
            if (!accept(')')) throw new IllegalArgumentException("missing ')' at " + pos);
            return node;
        }
        int start = pos;
        if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) pos++;
            final BigDecimal value = new BigDecimal(text.substring(start, pos));
            return variables -> value;
        }
        if (pos < text.length() && (Character.isLetter(text.charAt(pos)) || text.charAt(pos) == '_')) {
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) pos++;
            final String name = text.substring(start, pos);
            return variables -> {
                BigDecimal value = variables.get(name);
                if (value == null) throw new IllegalArgumentException("no value for variable " + name);
                return value;
            };
        }
        throw new IllegalArgumentException(pos < text.length() ? "unexpected '" + text.charAt(pos) + "' at " + pos : "unexpected end");
    }

    private Node binary(ExpressionNode.Operator operator, Node left, Node right) {
        return new ExpressionNode(ExpressionNode.Type.ARITHMETIC, operator, left, right);
    }

    private boolean accept(char c) {
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }
}

package net.torrario.avg.mml_gp;

/**
 * A node of the expression tree: an operator with its operands, or a leaf operand.
 */
public class Node {
    public String expression;
    public Node left, right;
}

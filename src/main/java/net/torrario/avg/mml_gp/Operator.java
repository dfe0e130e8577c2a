package net.torrario.avg.mml_gp;

/**
 * The operator an expression is split at: its position, its length in characters and its unary
 * kind (0 binary, 1 minus, 2 not, 3 complement).
 */
public class Operator {
    public int pos;
    public int size;
    public int operator;
}

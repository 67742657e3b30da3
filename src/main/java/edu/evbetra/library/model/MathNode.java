/*
 * Holds four integer bounds, a generic shape value, two child MathNode parts and a nested Point
 * with public x and y.
 */
package edu.evbetra.library.model;

public class MathNode<T> {

    private int left;
    private int bottom;
    private int top;
    private int right;
    /**
     * 选框中的内容,为一个字符,或者一个框框
     */
    private T shape;
    private MathNode partA, partB;

    public MathNode(int top, int bottom) {
    }

    public void addPartA(MathNode part) {
    }

    public static class Point {
        public int x, y;
    }

}

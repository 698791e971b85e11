/*
 * Drawing methods that take line, rectangle and text coordinates but perform no drawing.
 */
package com.solralio.audioreader.uniMag;

final class Graphics {
    public void drawLine(int x1, int y1, int x2, int y2) {
    }

    public void drawRect(int x, int y, int width, int height) {
    }

    public void drawString(String msg, int x, int y) {
    }
}

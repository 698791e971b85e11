/*
 * Declares line, rectangle and text drawing methods whose bodies do nothing, so calls to them have
 * no effect.
 */
package IDTech.MSR.uniMag;

final class Graphics {

	public Graphics() {

	}

	public void drawLine(int x1, int y1, int x2, int y2) {
	}

	public void drawRect(int x, int y, int width, int height) {
	}

	public void drawString(String msg, int x, int y) {
	}

}

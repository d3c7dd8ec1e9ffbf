/*
 * Abstract base for drawable elements that report their size and paint themselves on an LCDUI
 * Graphics; the fields hold screen position and dimensions.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget2 {
  public int screenY;
  public int screenX;
  public int width;
  public int height;
  public int depth;

  public abstract int getWidth() throws Exception;
  public abstract int getHeight() throws Exception;
  public abstract void paint(Graphics graphics) throws Exception;
}

/*
 * Contract for each screen the canvas shows: lifecycle, per-frame update, drawing and keys.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen
{
  void release();
  void load();
  void update();
  void paint(Graphics g);
  void onKeyPressed(int key);
  void onKeyReleased();
}

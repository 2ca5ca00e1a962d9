/*
 * A canvas with an empty paint method that DeviceCommand queries for screen size and pointer
 * support.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class ProbeCanvas
   extends Canvas
{
   private final DeviceCommand owner;

   protected void paint(Graphics g)
   {
   }

   ProbeCanvas(DeviceCommand owner)
   {
      this.owner = owner;
   }
}

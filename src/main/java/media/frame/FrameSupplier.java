/*
 * Single-method interface whose getFrame returns a Frame.
 */
package media.frame;

public interface FrameSupplier
{
  Frame getFrame();
}

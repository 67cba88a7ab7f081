/*
 * Single-method factory interface whose create call returns a FrameNode.
 */
package media.frame;

public interface FrameFactory
{
  FrameNode create();
}

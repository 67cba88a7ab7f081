/*
 * Adds a listener callback and an output frame setter to a closeable FrameSink.
 */
package media.frame;

import java.io.Closeable;

public interface FrameChannel extends FrameSink, Closeable
{
  void setCallback(Listener listener);

  void setOutputFrame(Frame target);
}

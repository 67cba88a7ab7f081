/*
 * Sink contract: read its config, offer an input for a boolean result, and flush.
 */
package media.frame;

public interface FrameSink
{
  Config getConfig();

  boolean offer(Input input);

  void flush();
}

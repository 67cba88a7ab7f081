/*
 * Groups an input reader, a frame sink and settings into one mutable holder.
 */
package media.frame;

public class ProcessorBundle
{
  public Input reader;
  public FrameSink sink;
  public Settings settings;

  public ProcessorBundle(Input reader, FrameSink sink, Settings settings)
  {
    this.reader = reader;
    this.sink = sink;
    this.settings = settings;
  }
}

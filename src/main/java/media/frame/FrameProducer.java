/*
 * Holds one frame at a time and logs pipeline events as event-and-integer pairs in inherited input
 * and output lists. A non-empty setOutputFrame arms the frame and queues HasData. pullFrame then
 * returns it once with the stored depth applied. Pulling again yields Frame.EMPTY only after
 * signalEnd and throws otherwise. Most lifecycle methods are no-ops.
 */
package media.frame;

import java.io.IOException;

public class FrameProducer extends AbstractFrameProducer implements FrameSupplier
{
  public boolean consumed;
  public Frame frame;
  public int depth;

  @Override
  public Format getOutputFormat()
  {
    return null;
  }

  @Override
  public void start()
  {

  }

  @Override
  public void stop()
  {

  }

  @Override
  public void flush()
  {

  }

  @Override
  public void seekTo(long ms)
  {

  }

  @Override
  public void setRenderMode(int mode)
  {

  }

  @Override
  public Status getStatus()
  {
    return null;
  }

  @Override
  public void signalEnd(int seekUs)
  {
    // state 3 marks the end of the stream
    this.state = 3;
    // Pending output events are dropped before EndOfFile is queued on the input list, so the end
    // event comes after all earlier input events.
    this.output.pairs.clear();
    this.input.pairs.add(new Pair<>(Event.EndOfFile, 0));
  }

  @Override
  public void signalNextFrame()
  {
    this.output.pairs.add(new Pair<>(Event.NextPair, this.position));
  }

  @Override
  public void close() throws IOException
  {

  }

  @Override
  public void setCallback(Listener listener)
  {
    this.listener = listener;
  }

  @Override
  public void onEnd()
  {

  }

  @Override
  public void refill()
  {
    this.update();
  }

  @Override
  public void setOutputFrame(Frame output)
  {
    super.setOutputFrame(output);

    // An EMPTY frame is only forwarded to the superclass: the pull state stays as it was and no
    // event is queued.
    if (!output.equals(Frame.EMPTY))
    {
      this.consumed = false;
      this.frame = output;
      this.input.pairs.add(new Pair<>(Event.HasData, 0));
    }
  }

  @Override
  public void setDepth(int depth)
  {
    this.depth = depth;
  }

  @Override
  public void onInputEnd()
  {

  }

  @Override
  public Frame getFrame()
  {
    return this.frame;
  }

  @Override
  public Frame pullFrame()
  {
    if (!this.consumed)
    {
      this.consumed = true;
      this.update();
      this.frame.depth = this.depth;
      return this.frame;
    }
    else
    {
      if (this.state == 3)
      {
        return Frame.EMPTY;
      }
      else
      {
        throw new UnsupportedOperationException("Attempt to pull a frame twice.");
      }
    }
  }

  @Override
  public void deliverTo(Frame frame)
  {
    frame.accept(this.pullFrame());
  }
}

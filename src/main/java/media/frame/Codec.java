/*
 * Defines the codec contract a frame pipeline drives: lifecycle control, handing input buffers in
 * with optional crypto info, dequeuing and flushing output, seeking and end-of-stream signalling.
 * BufferInfo is a mutable record for one dequeued output buffer, with value equality over all four
 * of its fields.
 */
package media.frame;

import java.nio.ByteBuffer;
import android.media.MediaCodec.CryptoInfo;

public interface Codec
{
  void start();
  void stop();
  void reset();

  ByteBuffer[] getInputBuffers();
  void queueInput(Listener buffer, CryptoInfo info, int flags);

  Format getOutputFormat();
  Listener getListener();

  int dequeueOutput(BufferInfo info, long timeoutUs);
  void flushOutput();

  ByteBuffer[] getOutputBuffers();

  void queueBuffer(int offset, int length, int flags, long seekUs, int exactUs);

  void setPlayback(int mode, boolean enabled);
  int seekTo(long ms);
  void signalEndOfStream();

  static class BufferInfo
  {
    public int flags;
    public int offset;
    public long presentationTimeUs;
    public int size;

    public boolean isKeyFrame()
    {
      // True when bit value 4 is set in flags, whatever the other bits hold; for example flags 5
      // gives true and flags 3 gives false.
      return (this.flags & 4) != 0;
    }

    @Override
    public boolean equals(Object o)
    {
      if (this == o)
      {
        return true;
      }

      // Requires the exact same class, so a subclass instance never equals a BufferInfo.
      if (o == null || BufferInfo.class != o.getClass())
      {
        return false;
      }

      final BufferInfo that = (BufferInfo) o;
      if (this.flags != that.flags)
      {
        return false;
      }

      if (this.offset != that.offset)
      {
        return false;
      }

      if (this.presentationTimeUs != that.presentationTimeUs)
      {
        return false;
      }

      if (this.size != that.size)
      {
        return false;
      }

      return true;
    }

    @Override
    public int hashCode()
    {
      int result = 0;
      result = 31 * result + this.flags;
      result = 31 * result + this.offset;
      // Folds the 64-bit timestamp into an int by xoring its high and low halves, as Long.hashCode
      // does.
      result = 31 * result + (int) (this.presentationTimeUs ^ (this.presentationTimeUs >>> 32));
      result = 31 * result + this.size;
      return result;
    }
  }
}

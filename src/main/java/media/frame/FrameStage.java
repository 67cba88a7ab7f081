/*
 * A controllable, resettable stage that turns a status into an int and accepts a level.
 */
package media.frame;

public interface FrameStage extends Controllable, Resettable
{
  int process(Status status);
  void setLevel(int level);
}

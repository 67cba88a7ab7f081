/*
 * Empty marker interface that declares no methods.
 */
package media.frame;

public interface FrameTag
{
}

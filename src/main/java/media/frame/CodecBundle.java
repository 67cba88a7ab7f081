/*
 * Wraps a list of event-and-integer pairs in a PairList, sharing the list rather than copying it.
 */
package media.frame;

import java.util.List;

public class CodecBundle
{
  public final PairList list;

  public CodecBundle(List<Pair<Event, Integer>> list)
  {
    this.list = new PairList(list);
  }
}

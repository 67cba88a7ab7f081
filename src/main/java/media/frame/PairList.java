/*
 * Keeps the caller's pair list itself, so changes show on both sides.
 */
package media.frame;

import java.util.List;

public class PairList
{
  public final List<Pair<Event, Integer>> pairs;

  public PairList(List<Pair<Event, Integer>> pairs)
  {
    this.pairs = pairs;
  }
}

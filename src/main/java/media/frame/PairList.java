package media.frame;

import java.util.List;

/**
 * Holds the event pairs list as given; the reference is final but the list can still change.
 */
public class PairList
{
  public final List<Pair<Event, Event>> pairs;

  public PairList(List<Pair<Event, Event>> pairs)
  {
    this.pairs = pairs;
  }
}

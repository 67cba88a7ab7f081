/*
 * Mutable generic two-field holder with null-safe value equality, hashing and a parenthesised
 * string form.
 */
package media.frame;

public class Pair<T, U>
{
  public T first;
  public U second;

  public Pair(T first, U second)
  {
    this.first = first;
    this.second = second;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
    {
      return true;
    }

    if (!(o instanceof Pair<?, ?>))
    {
      return false;
    }

    final Pair<?, ?> other = (Pair<?, ?>) o;
    // Null-safe field check: two nulls match, a single null never matches, and otherwise equals
    // decides; instanceof lets subclass instances compare equal.
    if ((this.first == null && other.first != null)
        || (this.first != null && other.first == null)
        || (this.first != null && !this.first.equals(other.first))
        || (this.second != null && other.second == null)
        || (this.second == null && other.second != null)
        || (this.second != null && !this.second.equals(other.second)))
    {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode()
  {
    int result = 0;
    if (this.first != null)
    {
      result += this.first.hashCode();
    }

    if (this.second != null)
    {
      // Multiplies only when second is present: hashes 2 and 5 give 2*31+5 = 67, while a null
      // second leaves just the first hash.
      result *= 31;
      result += this.second.hashCode();
    }

    return result;
  }

  @Override
  public String toString()
  {
    return "(" + (this.first == null ? "NULL" : this.first.toString())
           + ", " + (this.second == null ? "NULL" : this.second.toString()) + ")";
  }
}

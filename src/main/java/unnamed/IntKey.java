package unnamed;

/**
 * hash key representation for integer keys (hashkeys must be objects thx java)
 */
public final class IntKey
{
  public int key; // main key reference

/**
 * ctor
 */
  public IntKey()
  {
  }

/**
 * ctor
 *
 * @param k  key value to set
 */
  public IntKey(int k)
  {
    key = k;
  }

/**
 * hashcode lookup
 */
  public final int hashCode()
  {
    // The key is its own hash, so equal keys always hash alike, as hash tables require.
    return key;
  }

/**
 * equality test implementation
 *
 * @param o  object to compare
 * @return \c true  - keys are equal
 *         \c false - keys are not equals
 */
  public final boolean equals(Object o)
  {
    if (o instanceof IntKey)
    {
      if (((IntKey)o).key==key)
        return true;
      else
        return false;
    }
    // Null and objects of other types never equal an IntKey.
    return false;
  }
}

package util.tags;

/**
 * A set of tags that can be copied, tested against tag expressions and read as text.
 */
public interface TagSet {
  /**
   * Creates a new instance of this tag set.
   *
   * @return A new instance represented by this set
   */
  TagSet copy();

  /**
   * Check if the given tag is contained in this tag set.
   *
   * @param tagExpression An expressions with tags to check
   * @return {@code true} if this tag exists in the current tag set, {@code false} otherwise
   */
  boolean contains(String tagExpression);

  /**
   * Get underlying value(s).
   *
   * @return One or more string representations
   */
  String getValue();

  @Override
  String toString();
}

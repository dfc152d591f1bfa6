/*
 * Tag set holding one tag string, which matches a comma-separated tag expression when it exactly
 * equals one of its entries.
 */
package util.tags;

import java.util.regex.Pattern;

public class SimpleTagSet implements TagSet {

  public static final Pattern SPACES = Pattern.compile(" ");
  public static final Pattern COMMAS = Pattern.compile(",");
  public final String value;

  public SimpleTagSet(String value) {
    if (value == null) throw new IllegalArgumentException();
    this.value = value;
  }

  @Override
  public boolean contains(String tag) {
    // An empty value matches every expression.
    if ("".equals(value)) return true;
    // Spaces are removed before splitting, so "a, b" becomes [a, b] and a value of "b" matches.
    // Matching is exact and case-sensitive.
    tag = SPACES.matcher(tag).replaceAll("");
    String[] strings = COMMAS.split(tag);
    for (int i = 0; i < strings.length; i++) {
      String currentString = strings[i];
      if (value.equals(currentString)) return true;
    }
    return false;
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;

    SimpleTagSet that = (SimpleTagSet) obj;

    if (!value.equals(that.value)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

  @Override
  public String toString() {
    return getValue();
  }

  @Override
  public TagSet copy() {
    return new SimpleTagSet(getValue());
  }
}

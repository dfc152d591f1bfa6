/*
 * Four visibility levels; allValues builds a new array each call, in declaration order.
 */
package descriptors;

public enum Visibility {
   PUBLIC(),
   PROTECTED(),
   INTERNAL(),
   PRIVATE();

   public static final Visibility[] allValues(){
      return new Visibility[]{PUBLIC, PROTECTED, INTERNAL, PRIVATE};
   }
}

/*
 * Maps one animation frame reference to another, or, in a token form, carries comma-split from and
 * to lists with a source frame. resolve searches a list of ScriptValue-wrapped Replacements for a
 * name and index. It writes the redirected name, index, label and frame data into a
 * caller-supplied target.
 */
package app.render;

import app.script.table.ObjectList;

public final class Replacement {
   public String fromName;
   public int fromIndex;
   public String toName;
   public int toIndex;
   public String toLabel;
   public ObjectList replacementList;
   public int baseIndex;
   public ScriptValue sourceFrame;
   public ScriptValue toFrame;
   public String[] fromTokens;
   public String[] toTokens;

   public Replacement(String fromFile, int fromFrame, String toFile, int toFrame, ScriptValue aniData, String aniFile, ObjectList replacements) {
      this.fromName = fromFile;
      this.fromIndex = fromFrame;
      this.toName = toFile;
      this.toIndex = toFrame;
      this.toFrame = aniData;
      this.toLabel = aniFile;
      this.replacementList = replacements;
   }

   public static ScriptValue getFrameAt(int idx, ObjectList list) {
      // Null for a null list or for an index at or past its size; otherwise the element after
      // resolveRefer.
      return list != null && idx < list.size()?((ScriptValue)list.get(idx)).resolveRefer():null;
   }

   public static void resolve(String name, int index, ObjectList list, Replacement target) {
      target.fromName = name;
      target.fromIndex = index;
      target.replacementList = list;
      // Cleared first, so with no match these stay null and the given name, index and list are
      // kept.
      target.toFrame = null;
      target.toLabel = null;
      if (name != null && list != null) {
         for(int i = 0; i < list.size(); ++i) {
            Replacement candidate = (Replacement)((ScriptValue)list.get(i)).getObject();
            // Names match by hashCode, and token-form entries, which have a sourceFrame, are
            // passed over; the first applicable entry wins.
            if (candidate.fromName != null && name.hashCode() == candidate.fromName.hashCode() && candidate.sourceFrame == null) {
               target.replacementList = candidate.replacementList;
               // A negative fromIndex matches any index and redirects only the name: a,-1 to b,3
               // turns (a,7) into (b,7). By contrast, a,2 to b,5 turns (a,2) into (b,5) and
               // ignores (a,3).
               if (candidate.fromIndex < 0) {
                  target.fromName = candidate.toName;
                  target.toLabel = candidate.toLabel;
                  target.toFrame = candidate.toFrame;
               } else {
                  if (candidate.fromIndex != index) {
                     continue;
                  }

                  target.fromName = candidate.toName;
                  target.fromIndex = candidate.toIndex;
                  target.toLabel = candidate.toLabel;
                  target.toFrame = candidate.toFrame;
               }
               break;
            }
         }
      }

   }

   @Override
   public String toString() {
      return "Replace " + this.fromName + " : " + this.fromIndex + " to " + this.toName + " : " + this.toIndex;
   }

   public Replacement(String label, ScriptValue source, String from, String to) {
      this.sourceFrame = source;
      this.fromName = label;
      if(from != null) {
         this.fromTokens = from.split(",");
      }

      if(to != null) {
         this.toTokens = to.split(",");
      }

   }

   public Replacement() {
   }
}

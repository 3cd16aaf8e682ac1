/*
 * Indents text by four spaces at the start and after each newline.
 */
package rs.lib.text;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class Indenter {
   public static final Indenter instance = new Indenter();

   private Indenter() {
   }

   public final String indent(String textIn) {
      Intrinsics.checkParameterIsNotNull(textIn, "textIn");
      // Example: "a\nb" becomes "    a\n    b".
      return "    " + (new Regex("\\n")).replace(textIn, "\n    ");
   }
}

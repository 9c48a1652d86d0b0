/*
 * Builds outgoing command text in a buffer and splits incoming lines on '=' into fields.
 * handleCommands passes each line through the shared GameMessageHandler.reader, loading it,
 * letting GameMessageHandler.handleCommand read it through getField and fieldCount, then clearing
 * it.
 */
package unnamed;

public class TokenReader {
   private StringBuffer buffer = new StringBuffer();
   private String[] fields;

   protected void reset() {
      this.buffer.delete(0, this.buffer.length());
   }

   private void load(String line) {
      this.buffer = null;
      this.fields = GraphicsUtil.splitToStrings(line, '=');
   }

   private void clear() {
      this.fields = null;
      this.buffer = null;
   }

   public void appendToken(String text) {
      this.buffer.append(text).append(' ');
   }

   /**
    * Returns 'C' + the buffered text + text + '~', for example "Ca b~" after appendToken("a"). The
    * buffer is not cleared.
    */
   public String buildCommand(String text) {
      this.buffer.append(text).append('~');
      this.buffer.insert(0, 'C');
      return this.buffer.toString();
   }

   public int fieldCount() {
      return this.fields.length;
   }

   public static void handleCommands(String[] lines) {
      int count = lines.length;

      for(int idx = 0; idx < count; ++idx) {
         // Lines of three characters or fewer are skipped but still nulled.
         if(lines[idx].length() > 3) {
            GameMessageHandler.reader.load(lines[idx]);
            GameMessageHandler.handleCommand();
            GameMessageHandler.reader.clear();
         }

         // Each entry is nulled in the caller's array once it has been handled, so that the gc
         // call can reclaim the strings.
         lines[idx] = null;
      }

      Runtime.getRuntime().gc();
   }

   /**
    * The result is "-1" when no line is loaded, when index is past the end, or on any exception,
    * such as a negative index.
    */
   public String getField(int index) {
      try {
         return this.fields != null && this.fields.length > index?this.fields[index].trim():"-1";
      } catch (Exception e) {
         return "-1";
      }
   }
}

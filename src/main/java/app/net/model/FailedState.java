/*
 * State subtype for a failure, carrying an int code and a message, with value equality so two
 * failures with the same code and message compare equal.
 */
package app.net.model;

import com.lorrelix.social.xjfad.bean.State;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

public final class FailedState extends State {
   @NotNull
   public final String message;
   public final int code;

   public FailedState(int code, @NotNull String msg) {
      super(null);
      this.code = code;
      this.message = msg;
   }

   @Override
   @NotNull
   public String toString() {
      return "STATE_FAILED(ret=" + this.code + ", msg=" + this.message + ")";
   }

   @Override
   public int hashCode() {
      // Combines both fields the way equals compares them: code 3 with message m gives 93 +
      // m.hashCode(), and a null message adds 0.
      int result = this.code * 31;
      String message = this.message;
      return result + (message != null ? message.hashCode() : 0);
   }

   @Override
   public boolean equals(@Nullable Object o) {
      // The same object is equal at once; otherwise only another FailedState with an equal code
      // and an equal, null-safe message matches.
      if (this != o) {
         if (o instanceof FailedState) {
            FailedState other = (FailedState) o;
            if (this.code == other.code && Objects.equals(this.message, other.message)) {
               return true;
            }
         }
         return false;
      }
      return true;
   }
}

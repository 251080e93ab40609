/**
 * Whole-number arithmetic for phones without floating point.
 */
public final class MathUtil {
   /**
    * The whole-number square root of dx * dx + dy * dy, found bit by bit.
    */
   public static int distance(int dx, int dy) {
      int rest = dx * dx + dy * dy;
      int root = 0;
      int bit = 1 << 30;
      while(bit > rest) {
         bit >>= 2;
      }

      while(bit != 0) {
         if (rest >= root + bit) {
            rest -= root + bit;
            root = (root >> 1) + bit;
         } else {
            root >>= 1;
         }

         bit >>= 2;
      }

      return root;
   }
}

/**
 * A growable list of objects: Actor's lists, the canvas's actor lists and menu lines.
 */
public final class ObjList {
   public int size;
   private Object[] items = new Object[8];

   public final void add(Object item) {
      if (this.size == this.items.length) {
         Object[] grown = new Object[this.size * 2];
         System.arraycopy(this.items, 0, grown, 0, this.size);
         this.items = grown;
      }

      this.items[this.size++] = item;
   }

   public final Object get(int idx) {
      return this.items[idx];
   }

   /**
    * Index of the first entry that is the same object, or -1.
    */
   public final int indexOf(Object item) {
      for(int idx = 0; idx < this.size; ++idx) {
         if (this.items[idx] == item) {
            return idx;
         }
      }

      return -1;
   }

   /**
    * Removes the first entry that is the same object; nothing when it is absent.
    */
   public final void remove(Object item) {
      int idx = this.indexOf(item);
      if (idx != -1) {
         this.removeAt(idx);
      }

   }

   public final void removeAt(int idx) {
      System.arraycopy(this.items, idx + 1, this.items, idx, this.size - idx - 1);
      this.items[--this.size] = null;
   }

   public final void clear() {
      for(int idx = 0; idx < this.size; ++idx) {
         this.items[idx] = null;
      }

      this.size = 0;
   }

   public final void copyInto(Object[] target) {
      System.arraycopy(this.items, 0, target, 0, this.size);
   }
}

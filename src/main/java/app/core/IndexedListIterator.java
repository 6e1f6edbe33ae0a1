package app.core;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * An implementation of {@link ListIterator} that supports random access to a list's elements.
 */
public final class IndexedListIterator extends IteratorBase implements ListIterator {

  public final BaseList list;
  /**
   * Captured once, so elements added or removed after construction are not seen.
   */
  public final int size;
  public int cursor;

  public IndexedListIterator(BaseList list, int index) {
    super(0);
    int size = list.size();
    // index equal to size is allowed, so iteration can start at the end and walk backward.
    if (index < 0 || index > size) {
      throw new IndexOutOfBoundsException(BoundsMessages.indexMessage(index, size, "index"));
    }
    this.size = size;
    this.cursor = index;
    this.list = list;
  }

  public final Object elementAt(int index) {
    return list.get(index);
  }

  @Override
  public final boolean hasNext() {
    return cursor < size;
  }

  @Override
  public final Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    // Post-increment: next() followed by previous() returns the same element.
    return elementAt(cursor++);
  }

  @Override
  public final int nextIndex() {
    return cursor;
  }

  @Override
  public final boolean hasPrevious() {
    return cursor > 0;
  }

  @Override
  public final Object previous() {
    if (!hasPrevious()) {
      throw new NoSuchElementException();
    }
    return elementAt(--cursor);
  }

  @Override
  public final int previousIndex() {
    // Returns -1 when the cursor is at the start.
    return cursor - 1;
  }

  // The set/add operations throw UnsupportedOperationException.

  @Override
  public final void set(Object e) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void add(Object e) {
    throw new UnsupportedOperationException();
  }
}

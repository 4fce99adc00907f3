package za.co.zalrenor.util;

import android.graphics.Rect;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtil {

  /**
   * Shared scratch buffers, so calls must not overlap across threads.
   */
  private static Rect tempRect = new Rect();
  private static int[] tempLocation = new int[2];

  public static boolean isPointInView(View view, int x, int y) {
    view.getDrawingRect(tempRect);
    view.getLocationOnScreen(tempLocation);
    // Moves the view-local rect to screen coordinates; x and y must be screen coordinates too.
    tempRect.offset(tempLocation[0], tempLocation[1]);
    return tempRect.contains(x, y);
  }

  private static final AtomicInteger idCounter = new AtomicInteger(1);

  /**
   * Returns the next generated ID value, wrapping back to 1 above 0x00FFFFFF.
   *
   * @return a generated ID value
   */
  public static int generateId() {
    for (; ; ) {
      final int result = idCounter.get();
      int newValue = result + 1;
      if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
      // Retries if another thread moved the counter first; returned IDs stay within 1..0x00FFFFFF.
      if (idCounter.compareAndSet(result, newValue)) {
        return result;
      }
    }
  }
}

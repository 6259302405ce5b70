package unnamed;

import android.graphics.Color;
import android.graphics.Paint;

public class TintPaint extends Paint
{
  /**
   * Defaults to white, so getTint returns white unless tint is reassigned.
   */
  private int tint = Color.WHITE;
  
  public int getTint()
  {
    return tint;
  }
}

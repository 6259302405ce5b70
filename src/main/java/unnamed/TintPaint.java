package unnamed;

import android.graphics.Color;
import android.graphics.Paint;

public class TintPaint extends Paint
{
  /**
   * Defaults to white, which draws no border.
   */
  private int tint = Color.WHITE;
  
  public int getTint()
  {
    return tint;
  }

  public void setTint( int tint )
  {
    this.tint = tint;
  }
}

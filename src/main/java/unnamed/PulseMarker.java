package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

public class PulseMarker extends Element
{
  private Bitmap icon;
  private Paint fillPaint;
  private Paint ringPaint;
  private Paint ripplePaint;
  private int radius;
  private String ringColor;
  private String rippleColor;
  private String fillColor;
  private float dotRadius;
  private float alpha;
  private float rippleRadius;
  private float rippleOffset;
  private float minAlpha;
  private PointF target;
  private float speed;
  private boolean moving;
  private boolean goRight;
  private boolean goDown;
  private float dx;
  private float dy;
  private MoveListener listener;
  private boolean arrivedNotified;
  private PointF origin;

  /**
   * A marker at (x, y) with a ring of the given radius and alpha, a ripple that grows inside it
   * from minAlpha, and a dot; colours are strings for Color.parseColor. It stays put until moveTo.
   */
  public PulseMarker( float x , float y , String ringColor , String rippleColor , String fillColor ,
      int radius , float dotRadius , float alpha , float minAlpha )
  {
    setX( x );
    setY( y );
    this.ringColor = ringColor;
    this.rippleColor = rippleColor;
    this.fillColor = fillColor;
    this.radius = radius;
    this.dotRadius = dotRadius;
    this.alpha = alpha;
    this.minAlpha = minAlpha;
    ringPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
    ringPaint.setStyle( Paint.Style.STROKE );
    ringPaint.setStrokeWidth( 2 );
    ripplePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
    fillPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
    target = new PointF( x , y );
    // The frame drawFrame sets, so a tap can test the marker before its first frame.
    setFrame( new RectF( x - radius , y - radius , x + radius , y + radius ) );
    setSelected( true );
  }

  /**
   * Drawn in place of the dot.
   */
  public void setIcon( Bitmap icon )
  {
    this.icon = icon;
  }

  public void setMoveListener( MoveListener listener )
  {
    this.listener = listener;
  }

  /**
   * Glides to target at speed map units per second.
   */
  public void moveTo( PointF target , float speed )
  {
    this.target = target;
    this.speed = speed;
    float distance = ( float )Math.hypot( target.x - getX() , target.y - getY() );
    dx = ( target.x - getX() ) / distance;
    dy = ( target.y - getY() ) / distance;
    goRight = target.x > getX();
    goDown = target.y > getY();
    moving = true;
  }

  @Override
  public void drawFrame( Canvas canvas , float scale , int fps )
  {
    // Position and target are truncated to int before comparing, so landing anywhere within the
    // target's whole pixel counts as arrival, and the marker is set on the target.
    if( ( int )getX() == ( int )target.x && ( int )getY() == ( int )target.y )
    {
      origin = new PointF( target.x , target.y );
      setX( target.x );
      setY( target.y );
      this.moving = false;

      // onArrive fires once per arrival; the next moving frame clears the flag.
      if( listener != null && !arrivedNotified )
      {
        listener.onArrive();
        arrivedNotified = true;
      }
    }
    else if( moving )
    {
      arrivedNotified = false;

      setX( getX() + speed * dx / fps );
      setY( getY() + speed * dy / fps );

      if( goRight )
      {
        if( getX() > target.x )
          setX( target.x );
      }
      else if( getX() < target.x )
        setX( target.x );

      if( goDown )
      {
        if( getY() > target.y )
          setY( target.y );
      }
      else if( getY() < target.y )
        setY( target.y );

      if( listener != null )
        listener.onStep();
    }

    ringPaint.setColor( Color.parseColor( ringColor ) );
    ringPaint.setAlpha( ( int )( alpha * 255 ) );
    canvas.drawCircle( getX() , getY() , radius , ringPaint );

    setFrame( new RectF( getX() - radius , getY() - radius , getX() + radius , getY() + radius ) );

    // The ripple grows 0.5 per frame while its alpha climbs from minAlpha toward full. With radius
    // 20 that takes about 40 frames, then both reset.
    if( rippleRadius <= radius )
    {
      rippleRadius += 0.5f;
      rippleOffset += ( 1.0f - minAlpha ) / ( radius / 0.5f );
    }
    ripplePaint.setColor( Color.parseColor( rippleColor ) );
    ripplePaint.setAlpha( ( int )( 127.0f * ( minAlpha + rippleOffset ) ) );
    canvas.drawCircle( getX() , getY() , rippleRadius , ripplePaint );

    if( rippleRadius > radius )
    {
      rippleRadius = .0f;
      rippleOffset = .0f;
    }

    // Scaling comes after the ring and ripple are drawn, so it affects only the icon or dot.
    if( isScaled() )
      canvas.scale( 2 / scale , 2 / scale , getX() + getWidth2() / 2.0f , getY() + getHeight2() / 2.0f );

    if( icon != null )
    {
      canvas.drawBitmap( icon , getX() - icon.getWidth() / 2 , getY() - icon.getHeight() / 2 ,
          null );
    }
    else
    {
      fillPaint.setStyle( Paint.Style.FILL );
      fillPaint.setColor( Color.parseColor( fillColor ) );
      canvas.drawCircle( getX() , getY() , dotRadius , fillPaint );

      // The same paint then outlines the dot in white, so its style and color are set again every
      // frame.
      fillPaint.setStyle( Paint.Style.STROKE );
      fillPaint.setColor( Color.WHITE );
      canvas.drawCircle( getX() , getY() , dotRadius , fillPaint );
    }
  }

  public interface MoveListener
  {
    void onStep();

    void onArrive();
  }
}

/*
 * Reads rotation and scale out of an Android Matrix through a shared nine-value buffer that every
 * call overwrites; a null matrix gives NaN.
 */
package unnamed;

import android.graphics.Matrix;

public class MatrixUtils {

    public static float[] values = new float[9];
    public static final Matrix scratch = new Matrix();

    public static float getRotationDegrees(Matrix m){
        if(m==null){
            return Float.NaN;
        }

        return (float)Math.toDegrees(getRotationRadians(m));
    }

    public static float getRotationRadians(Matrix m){
        if(m==null){
            return Float.NaN;
        }

        m.getValues(values);

        // atan2 of the y-skew and y-scale entries is the rotation angle: a 30-degree rotation
        // stores its sine and cosine there and returns about 0.524 radians.
        return (float)Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_Y]);
    }

    public static float getScale(Matrix m){
        if(m==null){
            return Float.NaN;
        }

        m.getValues(values);

        return (float)Math.sqrt(Math.pow(values[Matrix.MSCALE_X], 2) + Math.pow(values[Matrix.MSKEW_X], 2));
    }
}

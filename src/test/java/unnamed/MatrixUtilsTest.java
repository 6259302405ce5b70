/*
 * Checks that MatrixUtils reads the rotation, in degrees and radians, and the uniform scale back
 * out of an Android Matrix, and that a null matrix gives NaN from all three.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MatrixUtilsTest {

    @Test
    public void readsRotationAndScaleOfAMatrix() {
        Matrix m = new Matrix();
        m.postScale(2, 2);
        // Scaling by 2 and then rotating by 90 should read back as 90 degrees and a scale of 2.
        m.postRotate(90);

        assertEquals(90f, MatrixUtils.getRotationDegrees(m), 1e-4f);
        assertEquals(Math.PI / 2, MatrixUtils.getRotationRadians(m), 1e-5);
        assertEquals(2f, MatrixUtils.getScale(m), 1e-5f);

        // setRotate replaces the whole matrix and drops the earlier scale, so the scale reads 1
        // again; -135 checks that an angle past -90 comes back unfolded.
        m.setRotate(-135);
        assertEquals(-135f, MatrixUtils.getRotationDegrees(m), 1e-4f);
        assertEquals(1f, MatrixUtils.getScale(m), 1e-5f);
    }

    @Test
    public void nullMatrixGivesNaN() {
        assertTrue(Float.isNaN(MatrixUtils.getRotationDegrees(null)));
        assertTrue(Float.isNaN(MatrixUtils.getRotationRadians(null)));
        assertTrue(Float.isNaN(MatrixUtils.getScale(null)));
    }
}

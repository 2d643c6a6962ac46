// Stands in for the phone's M3G (JSR-184) renderer, which the host lacks: only the members the game calls; drawing calls draw nothing.
package javax.microedition.m3g;

/** A real 4x4 row-major matrix, as the game reads it back. */
public class Transform {
    private final float[] m = new float[16];

    public Transform() { setIdentity(); }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
    }

    /**
     * An array shorter than 16 makes arraycopy throw ArrayIndexOutOfBoundsException in this stub,
     * unlike M3G's Transform, which throws IllegalArgumentException; get below does the same.
     */
    public void set(float[] matrix) { System.arraycopy(matrix, 0, m, 0, 16); }

    public void get(float[] matrix) { System.arraycopy(m, 0, matrix, 0, 16); }

    public void postMultiply(Transform transform) { postMultiply(transform.m); }

    public void postTranslate(float tx, float ty, float tz) {
        postMultiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    public void postScale(float sx, float sy, float sz) {
        postMultiply(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    /** Angle in degrees about the axis (ax, ay, az), which must not be zero unless the angle is. */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0.0f) {
            return;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0.0f) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        float x = ax / len, y = ay / len, z = az / len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad), t = 1.0f - c;
        postMultiply(new float[] {
            t * x * x + c,     t * x * y - s * z, t * x * z + s * y, 0,
            t * x * y + s * z, t * y * y + c,     t * y * z - s * x, 0,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c,     0,
            0, 0, 0, 1});
    }

    /** Gauss-Jordan elimination with partial pivoting; a singular matrix throws ArithmeticException and stays. */
    public void invert() {
        float[] a = new float[16];
        System.arraycopy(m, 0, a, 0, 16);
        float[] inv = new Transform().m;
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int r = col + 1; r < 4; r++) {
                if (Math.abs(a[r * 4 + col]) > Math.abs(a[pivot * 4 + col])) {
                    pivot = r;
                }
            }
            if (a[pivot * 4 + col] == 0.0f) {
                throw new ArithmeticException("singular transform");
            }
            swapRows(a, col, pivot);
            swapRows(inv, col, pivot);
            float p = a[col * 4 + col];
            for (int k = 0; k < 4; k++) {
                a[col * 4 + k] /= p;
                inv[col * 4 + k] /= p;
            }
            for (int r = 0; r < 4; r++) {
                float f = a[r * 4 + col];
                if (r != col && f != 0.0f) {
                    for (int k = 0; k < 4; k++) {
                        a[r * 4 + k] -= f * a[col * 4 + k];
                        inv[r * 4 + k] -= f * inv[col * 4 + k];
                    }
                }
            }
        }
        set(inv);
    }

    private static void swapRows(float[] a, int r1, int r2) {
        for (int k = 0; k < 4; k++) {
            float t = a[r1 * 4 + k];
            a[r1 * 4 + k] = a[r2 * 4 + k];
            a[r2 * 4 + k] = t;
        }
    }

    /** m = m * b */
    private void postMultiply(float[] b) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                float sum = 0.0f;
                for (int k = 0; k < 4; k++) {
                    sum += m[i * 4 + k] * b[k * 4 + j];
                }
                r[i * 4 + j] = sum;
            }
        }
        System.arraycopy(r, 0, m, 0, 16);
    }
}

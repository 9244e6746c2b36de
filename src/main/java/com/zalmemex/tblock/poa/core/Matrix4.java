/*
 * Keeps a 4×4 float transform in a 16-element array, with translation in elements 12 to 14, and
 * composes scale, translate, rotation and projection steps onto it in place. Rotation, ortho and
 * frustum, and through it perspective, build a separate matrix and combine it with the current one
 * in multiplyBy. The array starts as all zeros, so loadIdentity must run before the first
 * transform. getBuffer copies the result into a direct native-order FloatBuffer.
 */
package com.zalmemex.tblock.poa.core;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Matrix4
{
    /**
     * A direct 64-byte buffer, 16 floats, that every getBuffer call reuses and refills.
     */
    private FloatBuffer matrixBuffer;
    /**
     * multiplyBy replaces this with a new array, so an array taken from getMatrix earlier stops
     * tracking later rotate, ortho or frustum calls.
     */
    private float[] matrix;
    
    public Matrix4() {
        this.matrix = new float[16];
        this.matrixBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
    
    private float[] createIdentity() {
        final float[] array = new float[16];
        for (int i = 0; i < 16; i++) {
            array[i] = 0.0f;
        }
        array[0] = 1.0f;
        array[5] = 1.0f;
        array[10] = 1.0f;
        array[15] = 1.0f;
        return array;
    }
    
    /**
     * Multiplies the first three columns by x, y and z, the same as right-multiplying by a scale
     * matrix; the translation column is untouched.
     */
    public void scale(final float x, final float y, final float z) {
        this.matrix[0] *= x;
        this.matrix[1] *= x;
        this.matrix[2] *= x;
        this.matrix[3] *= x;
        this.matrix[4] *= y;
        this.matrix[5] *= y;
        this.matrix[6] *= y;
        this.matrix[7] *= y;
        this.matrix[8] *= z;
        this.matrix[9] *= z;
        this.matrix[10] *= z;
        this.matrix[11] *= z;
    }
    
    /**
     * angle is in degrees and the axis is normalised first; a zero-length axis leaves the matrix
     * unchanged.
     */
    public void rotate(final float angle, final float x, final float y, final float z) {
        final float length = (float)Math.sqrt(x * x + y * y + z * z);
        final float sin = (float)Math.sin(angle * 3.141592653589793 / 180.0);
        final float cos = (float)Math.cos(angle * 3.141592653589793 / 180.0);
        if (length > 0.0f) {
            final float[] array = new float[16];
            final float nx = x / length;
            final float ny = y / length;
            final float nz = z / length;
            final float yy = ny * ny;
            final float zz = nz * nz;
            final float xy = nx * ny;
            final float yz = ny * nz;
            final float zx = nz * nx;
            final float xSin = nx * sin;
            final float ySin = ny * sin;
            final float zSin = nz * sin;
            final float oneMinusCos = 1.0f - cos;
            array[0] = nx * nx * oneMinusCos + cos;
            array[1] = oneMinusCos * xy - zSin;
            array[2] = oneMinusCos * zx + ySin;
            array[3] = 0.0f;
            array[4] = oneMinusCos * xy + zSin;
            array[5] = oneMinusCos * yy + cos;
            array[6] = oneMinusCos * yz - xSin;
            array[7] = 0.0f;
            array[8] = oneMinusCos * zx - ySin;
            array[9] = oneMinusCos * yz + xSin;
            array[10] = oneMinusCos * zz + cos;
            array[11] = 0.0f;
            array[12] = 0.0f;
            array[13] = 0.0f;
            array[14] = 0.0f;
            array[15] = 1.0f;
            this.multiplyBy(array, this.matrix);
        }
    }
    
    /**
     * Leaves the matrix unchanged when any extent is zero. E.g. ortho(0, 2, 0, 2, -1, 1) maps x
     * from 0..2 to -1..1: scale 2 / 2 = 1, offset -(2 + 0) / 2 = -1.
     */
    public void ortho(final float left, final float right, final float bottom, final float top, final float near, final float far) {
        final float width = right - left;
        final float height = top - bottom;
        final float depth = far - near;
        final float[] identity = this.createIdentity();
        if (width != 0.0f && height != 0.0f && depth != 0.0f) {
            identity[0] = 2.0f / width;
            identity[12] = -(right + left) / width;
            identity[5] = 2.0f / height;
            identity[13] = -(top + bottom) / height;
            identity[10] = -2.0f / depth;
            identity[14] = -(near + far) / depth;
            this.multiplyBy(identity, this.matrix);
        }
    }
    
    /**
     * Computes result[r*4+c] as the sum over k of left[r*4+k] × right[k*4+c] and always stores it
     * as this matrix, whichever arrays were passed. Callers pass the new transform as left and the
     * current matrix as right.
     */
    public void multiplyBy(final float[] left, final float[] right) {
        final float[] result = new float[16];
        for (int row = 0; row < 4; row++) {
            result[row * 4 + 0] = left[row * 4 + 0] * right[0] + left[row * 4 + 1] * right[4] + left[row * 4 + 2] * right[8]
                    + left[row * 4 + 3] * right[12];
            result[row * 4 + 1] = left[row * 4 + 0] * right[1] + left[row * 4 + 1] * right[5] + left[row * 4 + 2] * right[9]
                    + left[row * 4 + 3] * right[13];
            result[row * 4 + 2] = left[row * 4 + 0] * right[2] + left[row * 4 + 1] * right[6] + left[row * 4 + 2] * right[10]
                    + left[row * 4 + 3] * right[14];
            result[row * 4 + 3] = left[row * 4 + 0] * right[3] + left[row * 4 + 1] * right[7] + left[row * 4 + 2] * right[11]
                    + left[row * 4 + 3] * right[15];
        }
        this.matrix = result;
    }
    
    public float[] getMatrix() {
        return this.matrix;
    }
    
    /**
     * Resets in place, so an array taken from getMatrix since the last multiplyBy sees the change.
     */
    public void loadIdentity() {
        for (int i = 0; i < 16; i++) {
            this.matrix[i] = 0.0f;
        }
        this.matrix[0] = 1.0f;
        this.matrix[5] = 1.0f;
        this.matrix[10] = 1.0f;
        this.matrix[15] = 1.0f;
    }
    
    /**
     * Adds x, y and z times the first three columns to the last column, the same as
     * right-multiplying by a translation matrix.
     */
    public void translate(final float x, final float y, final float z) {
        this.matrix[12] += this.matrix[0] * x + this.matrix[4] * y + this.matrix[8] * z;
        this.matrix[13] += this.matrix[1] * x + this.matrix[5] * y + this.matrix[9] * z;
        this.matrix[14] += this.matrix[2] * x + this.matrix[6] * y + this.matrix[10] * z;
        this.matrix[15] += this.matrix[3] * x + this.matrix[7] * y + this.matrix[11] * z;
    }
    
    /**
     * fovY is the full vertical angle in degrees, and fovY / 360 × π is half of it in radians.
     * E.g. fovY 90 and near 1 give top = tan 45° = 1 and right = aspect.
     */
    public void perspective(final float fovY, final float aspect, final float near, final float far) {
        final float top = (float)Math.tan(fovY / 360.0 * 3.141592653589793) * near;
        final float right = top * aspect;
        this.frustum(-right, right, -top, top, near, far);
    }
    
    /**
     * Returns without change unless near, far and every extent are positive.
     */
    public void frustum(final float left, final float right, final float bottom, final float top, final float near, final float far) {
        final float width = right - left;
        final float height = top - bottom;
        final float depth = far - near;
        final float[] array = new float[16];
        if (near <= 0.0f || far <= 0.0f || width <= 0.0f || height <= 0.0f || depth <= 0.0f) {
            return;
        }
        // The chained assignments only zero elements along the way. The end state is 2n/w at 0,
        // 2n/h at 5, (r+l)/w and (t+b)/h at 8 and 9, -(n+f)/d at 10, -1 at 11, -2nf/d at 14, and 0
        // elsewhere, including 12 and 15.
        array[0] = 2.0f * near / width;
        array[4] = (array[3] = 0.0f);
        array[2] = (array[1] = 0.0f);
        array[6] = (array[5] = 0.0f);
        array[5] = 2.0f * near / height;
        array[8] = (array[7] = 0.0f);
        array[11] = (array[10] = (array[9] = 0.0f));
        array[8] = (right + left) / width;
        array[9] = (top + bottom) / height;
        array[10] = -(near + far) / depth;
        array[12] = (array[11] = -1.0f);
        array[14] = -2.0f * near * far / depth;
        array[15] = 0.0f;
        array[13] = 0.0f;
        array[12] = 0.0f;
        this.multiplyBy(array, this.matrix);
    }
    
    /**
     * Copies the current matrix in and rewinds to position 0 so a reader starts at the first
     * element; the same buffer object is returned every time.
     */
    public FloatBuffer getBuffer() {
        ((Buffer)this.matrixBuffer.put(this.matrix)).position(0);
        return this.matrixBuffer;
    }
}

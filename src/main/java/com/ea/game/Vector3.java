/*
 * Mutable three-component integer vector whose operations change this object in place instead of
 * allocating. Products, square roots and divisions go through NumberCodec, so components are in
 * that class's fixed-point form. readFrom and writeTo handle x, y and z as three big-endian ints
 * in that order, so one reads back what the other wrote.
 */
package com.ea.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Vector3 {
  public int x;
  public int y;
  public int z;

  Vector3() {
  }

  Vector3(int ix, int iy, int iz) {
    x = ix;
    y = iy;
    z = iz;
  }

  final void set(int nx, int ny, int nz) {
    x = nx;
    y = ny;
    z = nz;
  }

  final void copyFrom(Vector3 v) {
    x = v.x;
    y = v.y;
    z = v.z;
  }

  final void setZero() {
    x = 0;
    y = 0;
    z = 0;
  }

  final void add(Vector3 v) {
    x += v.x;
    y += v.y;
    z += v.z;
  }

  /**
   * this may also be passed as first or second, since each component reads only its own inputs
   * before being written.
   */
  final void setSum(Vector3 first, Vector3 second) {
    x = first.x + second.x;
    y = first.y + second.y;
    z = first.z + second.z;
  }

  final void subtract(Vector3 v) {
    x -= v.x;
    y -= v.y;
    z -= v.z;
  }

  /**
   * The same aliasing holds as for setSum.
   */
  final void setDifference(Vector3 first, Vector3 second) {
    x = first.x - second.x;
    y = first.y - second.y;
    z = first.z - second.z;
  }

  /**
   * Components and factor are fixed-point values multiplied through NumberCodec.mul.
   */
  final void scale(int factor) {
    x = NumberCodec.mul(x, factor);
    y = NumberCodec.mul(y, factor);
    z = NumberCodec.mul(z, factor);
  }

  final void setScaled(Vector3 vec, int factor) {
    x = NumberCodec.mul(vec.x, factor);
    y = NumberCodec.mul(vec.y, factor);
    z = NumberCodec.mul(vec.z, factor);
  }

  final void addScaled(Vector3 vec, int factor) {
    x += NumberCodec.mul(vec.x, factor);
    y += NumberCodec.mul(vec.y, factor);
    z += NumberCodec.mul(vec.z, factor);
  }

  /**
   * Static and leaves both operands unchanged.
   */
  static int dot(Vector3 a, Vector3 b) {
    return NumberCodec.mul(a.x, b.x) + NumberCodec.mul(a.y, b.y)
        + NumberCodec.mul(a.z, b.z);
  }

  /**
   * The same sum as lengthSquared, passed through NumberCodec.sqrt.
   */
  final int length() {
    return NumberCodec.sqrt(
        NumberCodec.mul(this.x, this.x) + NumberCodec.mul(this.y, this.y) + NumberCodec.mul(
            this.z, this.z));
  }

  /**
   * Skips the square root, for callers that only compare magnitudes.
   */
  final int lengthSquared() {
    return NumberCodec.mul(this.x, this.x) + NumberCodec.mul(this.y, this.y) + NumberCodec.mul(this.z, this.z);
  }

  /**
   * Returns the length it had before scaling; a zero vector passes 0 to NumberCodec.div.
   */
  final int normalize() {
    int length = this.length();
    x = NumberCodec.div(x, length);
    y = NumberCodec.div(y, length);
    z = NumberCodec.div(z, length);
    return length;
  }

  /**
   * Any index other than 0 or 1 selects z; setComponent follows the same rule.
   */
  final int getComponent(int index) {
    if (index == 0) return x;
    else if (index == 1) return y;
    else return z;
  }

  final void setComponent(int dim, int val) {
    if (dim == 0) this.x = val;
    else if (dim == 1) y = val;
    else z = val;
  }

  public final void readFrom(DataInputStream in) throws IOException {
    x = in.readInt();
    y = in.readInt();
    z = in.readInt();
  }

  public final void writeTo(DataOutputStream out) throws IOException {
    out.writeInt(x);
    out.writeInt(y);
    out.writeInt(z);
  }
}

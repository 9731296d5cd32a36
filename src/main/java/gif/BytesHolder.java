/*
 * Holder type whose constructor takes a byte array but keeps no state.
 */
package gif;

public final class BytesHolder {
  public BytesHolder(byte[] bytes) {
  }
}

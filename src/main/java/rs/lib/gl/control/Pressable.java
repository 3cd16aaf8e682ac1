/*
 * Implemented by controls that switch between pressed and normal appearance.
 */
package rs.lib.gl.control;

public interface Pressable {
    void setPressed(boolean pressed);
}

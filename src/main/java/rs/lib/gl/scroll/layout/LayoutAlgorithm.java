/*
 * Contract for placing display objects and reporting their size.
 */
package rs.lib.gl.scroll.layout;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;

public interface LayoutAlgorithm {

    LayoutResult layout(ArrayList<DisplayObject> items, LayoutConstraints constraints, LayoutResult reuse);
}

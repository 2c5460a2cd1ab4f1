/*
 * Adds a child to a ConstraintLayout and pins it with Constraint objects: it clones the layout's
 * current constraints, connects each given side to the same side of its target, and applies the
 * set back.
 */
package device.util

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

fun ConstraintLayout.addView(
    view: View,
    vararg constraints: Constraint
) {
    // applyTo only updates children of this layout, so the view is added first.
    this.addView(view)
    ConstraintSet().also {
        it.clone(this)
        for (c in constraints) {
            val margin = c.margin
            if (margin == null)
                it.connect(view.id, c.side, c.target.id, c.side)
            else
                it.connect(view.id, c.side, c.target.id, c.side, margin)
        }
        it.applyTo(this)
    }
}

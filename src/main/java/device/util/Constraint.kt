/*
 * Value class pairing a target view with a ConstraintSet side and an optional margin, consumed by
 * the ConstraintLayout.addView extension; equality and hash cover all three fields.
 */
package device.util

import android.view.View

class Constraint(val target: View, val side: Int, val margin: Int? = null) {
    override fun toString() =
        "Constraint(target=$target, side=$side, margin=$margin)"

    override fun equals(other: Any?) = (this === other) ||
        (other is Constraint &&
            target == other.target &&
            side == other.side &&
            margin == other.margin)

    override fun hashCode() = 31 * (31 * target.hashCode() + side.hashCode()) + margin.hashCode()
}

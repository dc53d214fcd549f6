/*
 * Enumerates three positions: center, right and left.
 */
package ir.pelnero.thermalinvoice

enum class Direction {
    /**
     * Declaration order fixes ordinals CENTER=0, RIGHT=1, LEFT=2; reordering changes them.
     */
    CENTER , RIGHT , LEFT
}

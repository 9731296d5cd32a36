package app.compose.tracking

import androidx.compose.ui.semantics.SemanticsNode

/** A node waiting in the finder's walk, with its depth below the root. */
class DepthEntry(val node: SemanticsNode, val depth: Int)

package app.fragment

import androidx.fragment.app.Fragment

/**
 * Base exception for a problem with a specific [fragment].
 */
abstract class FragmentException(val fragment: Fragment, message: String?) : RuntimeException(message)

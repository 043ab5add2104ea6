package c8

import com.jaltevia.signage.H265Support

/** The app's static holder: [a_3] caches the H.265 decoder probe once it has run. */
object d_2 {
    @JvmField
    var a_3: H265Support? = null
}

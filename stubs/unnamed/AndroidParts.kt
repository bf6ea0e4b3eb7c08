// Stand-ins for AndroidX's and kotlin.text's parts under the names that SetupActivity uses.
package unnamed

import androidx.appcompat.app.AppCompatActivity

/** AppCompatActivity. */
open class BaseActivity : AppCompatActivity()

/** kotlin.text's isBlank and trimEnd. */
object StringExtensions {
    @JvmStatic
    fun isBlank(s: String) = s.isBlank()

    @JvmStatic
    fun trimEnd(s: String, c: Char) = s.trimEnd(c)
}

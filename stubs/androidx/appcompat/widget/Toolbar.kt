/* Stand-in for appcompat's Toolbar: only its menu view's presenter, its menu host's providers and its mode callback. */
package androidx.appcompat.widget

import java.util.concurrent.CopyOnWriteArrayList
import unnamed.MenuModeCallback
import unnamed.MenuProviderEntry
import unnamed.OverflowMenuPresenter

class Toolbar {
    @JvmField val n = MenuView()
    @JvmField val T = MenuHost()
    @JvmField var e0: MenuModeCallback? = null

    class MenuView {
        @JvmField var G: OverflowMenuPresenter? = null
    }

    class MenuHost {
        @JvmField val p = CopyOnWriteArrayList<MenuProviderEntry>()
    }
}

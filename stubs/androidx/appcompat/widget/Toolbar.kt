/* Stand-in for appcompat's Toolbar: only its menu view's presenter, its menu host's providers and its mode callback. */
package androidx.appcompat.widget

import java.util.concurrent.CopyOnWriteArrayList
import unnamed.MenuModeCallback
import unnamed.MenuProviderEntry
import unnamed.OverflowMenuPresenter

/**
 * Unlike appcompat's Toolbar, a ViewGroup, this stub needs no Context.
 */
class Toolbar {
    @JvmField val menuView = MenuView()
    @JvmField val menuHost = MenuHost()
    @JvmField var menuModeCallback: MenuModeCallback? = null

    class MenuView {
        @JvmField var presenter: OverflowMenuPresenter? = null
    }

    class MenuHost {
        @JvmField val providers = CopyOnWriteArrayList<MenuProviderEntry>()
    }
}

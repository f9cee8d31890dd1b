/*
 * Stand-in for the WebView provider (the package that implements WebView): its factory hands out
 * settings objects, as boundary proxies that keep what is set, and its converter wraps such a
 * proxy's handler as the framework's ServiceWorkerWebSettings.
 */
package unnamed

import android.webkit.ServiceWorkerWebSettings
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface

object WebkitProviderHolder {
    @JvmField
    val factory = WebkitProviderFactory()
}

class WebkitProviderFactory {
    @JvmField
    val converter = WebkitConverter()

    @JvmField
    val serviceWorkerSettings: Any = createWebSettings()

    fun createWebSettings(): WebSettingsBoundaryInterface = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(WebSettingsBoundaryInterface::class.java), SettingsHandler()
    ) as WebSettingsBoundaryInterface
}

/** Keeps each value set through setX and answers it to getX or isX. */
class SettingsHandler : InvocationHandler {
    private val values = HashMap<String, Any?>()

    override fun invoke(proxy: Any?, method: Method, args: Array<out Any?>?): Any? {
        val name = method.name.replace(Regex("^(set|get|is)"), "")
        if (method.name.startsWith("set")) {
            values[name] = args!![0]
            return null
        }
        // Unset values give 0, false or an empty set here; a real WebView has its own defaults,
        // such as Safe Browsing on and cache mode LOAD_DEFAULT.
        return values[name] ?: when (method.returnType) {
            Int::class.javaPrimitiveType -> 0
            Boolean::class.javaPrimitiveType -> false
            Set::class.java -> emptySet<String>()
            else -> null
        }
    }
}

class WebkitConverter {
    fun convertServiceWorkerSettings(handler: InvocationHandler): Any = object : ServiceWorkerWebSettings() {
        private fun call(name: String, vararg args: Any?): Any? =
            handler.invoke(this, ServiceWorkerWebSettings::class.java.methods.first { it.name == name }, arrayOf(*args))

        override fun setCacheMode(mode: Int) {
            call("setCacheMode", mode)
        }

        override fun getCacheMode() = call("getCacheMode") as Int

        override fun setAllowContentAccess(allow: Boolean) {
            call("setAllowContentAccess", allow)
        }

        override fun getAllowContentAccess() = call("getAllowContentAccess") as Boolean

        override fun setAllowFileAccess(allow: Boolean) {
            call("setAllowFileAccess", allow)
        }

        override fun getAllowFileAccess() = call("getAllowFileAccess") as Boolean

        override fun setBlockNetworkLoads(flag: Boolean) {
            call("setBlockNetworkLoads", flag)
        }

        override fun getBlockNetworkLoads() = call("getBlockNetworkLoads") as Boolean
    }
}

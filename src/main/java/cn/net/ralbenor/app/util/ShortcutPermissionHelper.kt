/*
 * Decides whether a device needs the user to turn on a vendor-specific permission before shortcuts
 * or widgets can be pinned, and opens a settings screen for it. Brand checks run first, and for
 * one vendor family a reflective AppOps query reads the real state. Other listed brands cannot be
 * queried and always report NEEDS_GRANT. A SharedPreferences flag makes
 * shouldShowInstallConsentDialog return false once markInstallConsentHandled has run.
 * openShortcutPermissionSettings tries an ordered list of settings intents and stops at the first
 * that starts.
 */
package cn.net.ralbenor.app.util

import android.app.AppOpsManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import cn.net.ralbenor.app.widget.MinduArticleWidgetProvider
import cn.net.ralbenor.app.widget.MinduClockCalendarWidgetProvider
import cn.net.ralbenor.app.widget.MinduSeasonWidgetProvider

/**
 * 快捷方式（应用一键固定到桌面）权限检测与引导。
 *
 * **核心目标**：
 * 1. 检测设备是否需要额外权限才能固定快捷方式/小组件
 * 2. 若需要，弹出引导
 * 3. 引导用户跳转到系统设置授予权限
 *
 * **OEM 差异**：
 * - 小米/HyperOS：检测「桌面快捷方式」AppOps（MIUI_OP_INSTALL_SHORTCUT = 10017）
 * - OPPO/realme/一加/vivo/iQOO：无法检测，视为需要引导
 * - 其他设备：视为标准 Android
 */
object ShortcutPermissionHelper {

    /**
     * The same file and key are read by shouldShowInstallConsentDialog and written by
     * markInstallConsentHandled. Renaming the key makes the prompt show again for every user.
     */
    private const val PREFS_NAME = "mindu_online_prefs"
    private const val KEY_CONSENT_PROMPTED_V590 = "widget_shortcut_consent_prompted_v590"

    /**
     * 小米 MIUI_OP_INSTALL_SHORTCUT（AppOps 对应 installShortcut）。
     * 该值为 MIUI 自定义 AppOps，在主流 SDK 中未暴露公共常量。
     */
    private const val MIUI_OP_INSTALL_SHORTCUT = 10017

    /**
     * 检测当前设备是否为 MIUI/HyperOS 小米系列。
     */
    fun isXiaomiOrMiui(): Boolean {
        // Manufacturer and brand are joined and lowercased, so a substring match on either field
        // ignores case.
        val manufacturer = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi") ||
            manufacturer.contains("poco") || manufacturer.contains("blackshark")
        ) return true
        // 通过系统属性判断 HyperOS/MIUI
        return runCatching {
            // SystemProperties is reached by reflection, and its static get takes a null receiver.
            // Any failure, such as a missing class or blocked method, gives false.
            val clazz = Class.forName("android.os.SystemProperties")
            val getMethod = clazz.getMethod("get", String::class.java)
            val miui = getMethod.invoke(null, "ro.miui.ui.version.name") as? String
            val hyperos = getMethod.invoke(null, "ro.mi.os.version.name") as? String
            (miui?.isNotBlank() == true || hyperos?.isNotBlank() == true)
        }.getOrDefault(false)
    }

    /**
     * 检测当前设备的快捷方式权限状态。
     * @return [ShortcutPermState.GRANTED] 表示已授权；[ShortcutPermState.NEEDS_GRANT] 表示需要引导用户开启；
     * [ShortcutPermState.STANDARD_ANDROID] 表示标准 Android 设备
     */
    fun checkShortcutPermissionState(context: Context): ShortcutPermState {
        // This runs before isOemRequiringShortcutToggle because that check also matches this
        // vendor family but cannot read the actual state.
        if (isXiaomiOrMiui()) {
            // 小米/HyperOS：通过反射检测 MIUI_OP_INSTALL_SHORTCUT AppOps 状态
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager
                ?: return ShortcutPermState.NEEDS_GRANT
            // checkOpNoThrow(int, int, String) is called by reflection with the custom op code. A
            // missing method, an access error or a non-Int result all yield null.
            val mode = runCatching {
                val method = AppOpsManager::class.java.getMethod(
                    "checkOpNoThrow",
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    String::class.java
                )
                method.invoke(
                    appOps,
                    MIUI_OP_INSTALL_SHORTCUT,
                    android.os.Process.myUid(),
                    context.packageName
                ) as? Int
            }.getOrNull()
            if (mode != null) {
                // Only MODE_ALLOWED counts as granted. Any other mode, such as ignored, errored or
                // default, maps to NEEDS_GRANT.
                return if (mode == AppOpsManager.MODE_ALLOWED) ShortcutPermState.GRANTED
                else ShortcutPermState.NEEDS_GRANT
            }
            return ShortcutPermState.NEEDS_GRANT
        }
        if (isOemRequiringShortcutToggle()) {
            // 这些 OEM 的权限状态无法检测，保守返回 NEEDS_GRANT
            return ShortcutPermState.NEEDS_GRANT
        }
        // No runtime check is made here: STANDARD_ANDROID is returned purely because no listed
        // brand matched.
        return ShortcutPermState.STANDARD_ANDROID
    }

    /**
     * 检测是否为需要显式开启快捷方式权限的 OEM：
     * 小米系列，以及 OPPO、realme、一加、vivo、iQOO。
     */
    fun isOemRequiringShortcutToggle(): Boolean {
        // This repeats the first brand check, including its reflective property lookup when the
        // names do not match.
        if (isXiaomiOrMiui()) return true
        val manufacturer = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
        return manufacturer.contains("oppo") || manufacturer.contains("realme") ||
            manufacturer.contains("oneplus") || manufacturer.contains("vivo") ||
            manufacturer.contains("iqoo")
    }

    /**
     * 判断设备上是否已放置本应用的任一小组件。
     */
    fun hasAnyPlacedWidgets(context: Context): Boolean {
        // Counts the instances of three providers. Any exception returns false, so "no widgets"
        // and "could not check" look the same to callers.
        return runCatching {
            val manager = AppWidgetManager.getInstance(context)
            val articleCount = manager.getAppWidgetIds(
                ComponentName(context, MinduArticleWidgetProvider::class.java)
            ).size
            val seasonCount = manager.getAppWidgetIds(
                ComponentName(context, MinduSeasonWidgetProvider::class.java)
            ).size
            val calendarCount = manager.getAppWidgetIds(
                ComponentName(context, MinduClockCalendarWidgetProvider::class.java)
            ).size
            // Example: 0 + 1 + 0 = 1, which is greater than 0, so the result is true.
            articleCount + seasonCount + calendarCount > 0
        }.getOrDefault(false)
    }

    /**
     * 是否需要显示「确认允许安装快捷方式」引导（尚未处理过时返回 true）。
     */
    fun shouldShowInstallConsentDialog(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The default is false, so on a fresh install this returns true.
        return !prefs.getBoolean(KEY_CONSENT_PROMPTED_V590, false)
    }

    /** 用户已确认该提示，不再弹出 */
    fun markInstallConsentHandled(context: Context) {
        // apply() writes to disk later, but the in-memory value changes at once, so an immediate
        // shouldShowInstallConsentDialog call already returns false.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_CONSENT_PROMPTED_V590, true).apply()
    }

    /**
     * 尝试跳转到系统设置页让用户开启快捷方式权限。
     * 依次尝试各 OEM 权限页，第一个能打开的即停止；最后兜底为应用详情页。
     */
    fun openShortcutPermissionSettings(context: Context) {
        val pkg = context.packageName
        // Order matters: explicit components come first, then action-only resolution, then the app
        // details page last as the general fallback.
        val candidates = listOf(
            // 小米/HyperOS：MIUI 应用权限编辑器
            Intent(MIUI_APP_PERM_EDITOR_ACTION).apply {
                setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
                putExtra("extra_pkgname", pkg)
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                // Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            Intent(MIUI_APP_PERM_EDITOR_ACTION).apply {
                setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
                putExtra("extra_pkgname", pkg)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            // 仅指定 action，由系统解析
            Intent(MIUI_APP_PERM_EDITOR_ACTION).apply {
                putExtra("extra_pkgname", pkg)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            // ColorOS 权限管理
            Intent().apply {
                setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.PermissionManagerActivity")
                putExtra("packageName", pkg)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            // 软权限详情页
            Intent("permission.intent.action.softPermissionDetail").apply {
                putExtra("packagename", pkg)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
            // 兜底：应用详情页
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", pkg, null)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
        )
        for (intent in candidates) {
            val ok = runCatching {
                // startActivity throws when nothing resolves or the target is not exported.
                // runCatching turns that into false, and the next candidate is tried.
                context.startActivity(intent)
                true
            }.getOrDefault(false)
            if (ok) {
                // The toast appears only after a start succeeds. If every candidate fails, the
                // user sees nothing.
                Toast.makeText(
                    context,
                    "请将「桌面快捷方式」设为“始终允许”，即可一键添加桌面小组件",
                    Toast.LENGTH_LONG
                ).show()
                break
            }
        }
    }

    /** 权限检测结果 */
    enum class ShortcutPermState {
        /** 已确认授权 */
        GRANTED,
        /** 需要用户手动开启快捷方式权限 */
        NEEDS_GRANT,
        /** 标准 Android 设备，默认已允许 */
        STANDARD_ANDROID,
    }

    /** MIUI 应用权限编辑器的 intent action */
    private const val MIUI_APP_PERM_EDITOR_ACTION = "miui.intent.action.APP_PERM_EDITOR"
}

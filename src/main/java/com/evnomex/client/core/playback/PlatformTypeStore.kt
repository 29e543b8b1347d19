package com.evnomex.client.core.playback

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration

/**
 * [detected] 로 단말의 모바일/일반/TV 플랫폼을 식별한다. TV 감지는
 * UiMode 와 PackageManager 기능을 함께 사용한다. [override] 는 저장된
 * 수동 선택값이며, [effective] 에서 [detected] 보다 우선한다.
 */
class PlatformTypeStore(private val context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        // 구버전 판별값과 같은 override 는 지우고, 다른 수동 선택은 보존한다.
        if (prefs.getInt(KEY_RULES_VERSION, 1) < RULES_VERSION) {
            val editor = prefs.edit()
            // legacyDetected() uses the current screen configuration. An override equal to what
            // the old rule gives now is treated as an automatic value and removed.
            if (override() == legacyDetected()) editor.remove(KEY_OVERRIDE)
            // The version is written even when nothing is removed, so this block runs only once
            // per RULES_VERSION.
            editor.putInt(KEY_RULES_VERSION, RULES_VERSION).apply()
        }
    }

    /** 저장된 수동 선택값이다. 없으면 null. */
    fun override(): PlatformType? = PlatformType.fromWire(prefs.getString(KEY_OVERRIDE, null))

    /** 수동 선택값을 저장하고, null 이면 지운다. */
    fun setOverride(platform: PlatformType?) {
        val editor = prefs.edit()
        if (platform == null) editor.remove(KEY_OVERRIDE) else editor.putString(KEY_OVERRIDE, platform.wire)
        editor.apply()
    }

    /** 사용자 선택을 참조하지 않는 단말 실제 플랫폼이다. */
    fun detected(): PlatformType = when {
        // TV is checked first, so a device that reports both TV and FEATURE_PC counts as TV.
        isTelevision() -> PlatformType.TV
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_PC) -> PlatformType.GENERAL
        else -> PlatformType.MOBILE
    }

    /** 수동 선택값이 있으면 그것을, 없으면 실제 판별값을 반환한다. */
    fun effective(): PlatformType = override() ?: detected()

    private fun isTelevision(): Boolean {
        // If the service is missing or not a UiModeManager, the check falls through to the feature
        // flags instead of failing.
        val uiMode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
        val packageManager = context.packageManager
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    }

    private fun legacyDetected(): PlatformType {
        if (isTelevision()) return PlatformType.TV
        // 구버전은 smallestScreenWidthDp 600dp 기준으로 판단했다.
        val smallestWidthDp = context.resources.configuration.smallestScreenWidthDp
        // For example, 600dp gives GENERAL and 599dp gives MOBILE.
        return if (smallestWidthDp >= 600) PlatformType.GENERAL else PlatformType.MOBILE
    }

    private companion object {
        /** SharedPreferences 파일명. */
        const val PREFS_NAME = "maru_platform"
        /** preference 키 이름. */
        const val KEY_OVERRIDE = "platform_override"
        /** preference 키 이름. */
        const val KEY_RULES_VERSION = "platform_rules_version"
        /**
         * Raising this runs the override cleanup in init again for every stored version below it.
         */
        const val RULES_VERSION = 2
    }
}

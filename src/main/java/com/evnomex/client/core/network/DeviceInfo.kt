package com.evnomex.client.core.network

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

import java.util.UUID

/**
 * 기기 단위 안정 식별자(device_id)를 생성·영속하고 서버에 보고할 기기명을 제공한다.
 * 식별자는 기기당 1회 생성해 SharedPreferences 에 영속한다.
 */
class DeviceInfo(context: Context) {
    /**
     * Renaming this file or the key loses the stored id, and a new one is generated.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("maru_device", Context.MODE_PRIVATE)

    /** 기기 단위 안정 식별자. 최초 생성 시 영속, 이후 동일값. */
    val deviceId: String =
        prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            // apply() writes asynchronously, so the value may not be on disk yet if the process
            // dies right after.
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }

    /** 제조사와 모델명으로 만든 사람이 읽는 기기명. */
    val deviceName: String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    /** 앱 이름. */
    val appName: String = "Maru Android"

    private companion object {
        const val KEY_DEVICE_ID = "device_id"
    }
}

/*
 * Maps the three PiP broadcast actions to VideoPipAction values and hands them to
 * VideoPipBridge.dispatch; any other action is ignored.
 */
package com.evnomex.client.core.playback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * PiP 노티 버튼이 쏘는 브로드캐스트 수신기. 받은 동작을 [VideoPipBridge]로 넘긴다.
 */
class VideoPipActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent gives a null action, which matches no branch.
        when (intent?.action) {
            VideoPipBridge.ACTION_TOGGLE -> VideoPipBridge.dispatch(VideoPipAction.TOGGLE_PLAY)
            VideoPipBridge.ACTION_FORWARD -> VideoPipBridge.dispatch(VideoPipAction.SEEK_FORWARD)
            VideoPipBridge.ACTION_BACK -> VideoPipBridge.dispatch(VideoPipAction.SEEK_BACK)
        }
    }
}

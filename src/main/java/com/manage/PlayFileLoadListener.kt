package com.manage

import android.media.SoundPool
import com.talvelio.common.util.ZActivity

class PlayFileLoadListener(private val activity: ZActivity) : SoundPool.OnLoadCompleteListener {
    // A sound that loads after StopPronounce or after its screen closed is not played.
    override fun onLoadComplete(pool: SoundPool, sampleId: Int, status: Int) {
        // Status 0 means the sample loaded.
        if (status == 0 && !activity.isFinishing && !WordInformationManager.lastPronounceRequestFile.isNullOrEmpty())
            // Full volume on both channels, priority 1, no loop, normal rate.
            pool.play(sampleId, 1f, 1f, 1, 0, 1f)
    }
}

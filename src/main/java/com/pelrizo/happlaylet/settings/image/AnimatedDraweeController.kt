/*
 * A Fresco PipelineDraweeController that attaches a listener which starts animated images once
 * they are loaded. It passes every constructor argument to the parent unchanged. Its only change
 * is to the initialize step, which runs each time the controller is set up for an image source.
 */
package com.pelrizo.happlaylet.settings.image

import android.content.res.Resources
import com.facebook.cache.common.CacheKey
import com.facebook.common.internal.ImmutableList
import com.facebook.common.internal.Supplier
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.PipelineDraweeController
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener
import com.facebook.drawee.components.DeferredReleaser
import com.facebook.imagepipeline.cache.MemoryCache
import com.facebook.imagepipeline.drawable.DrawableFactory
import com.facebook.imagepipeline.image.CloseableImage
import java.util.concurrent.Executor

/**
 * gif 自动开始播放
 */
class AnimatedDraweeController(
    resources: Resources?,
    deferredReleaser: DeferredReleaser?,
    animatedDrawableFactory: DrawableFactory?,
    uiThreadExecutor: Executor?,
    memoryCache: MemoryCache<CacheKey, CloseableImage>?,
    globalDrawableFactories: ImmutableList<DrawableFactory>?
) : PipelineDraweeController(
    resources, deferredReleaser, animatedDrawableFactory, uiThreadExecutor,
    memoryCache, globalDrawableFactories
) {
    /**
     * The parent's initialize resets the controller's listeners. The auto-play listener is
     * therefore added after that call, on every initialize, so it is still attached when a
     * controller is reused for a new image.
     */
    override fun initialize(
        dataSourceSupplier: Supplier<DataSource<CloseableReference<CloseableImage>>>?,
        id: String?,
        cacheKey: CacheKey?,
        callerContext: Any?,
        customDrawableFactories: ImmutableList<DrawableFactory>?,
        imageOriginListener: ImageOriginListener?
    ) {
        super.initialize(
            dataSourceSupplier,
            id,
            cacheKey,
            callerContext,
            customDrawableFactories,
            imageOriginListener
        )
        addControllerListener(AUTO_PLAY_LISTENER)
    }

    companion object {
        /**
         * A single AutoPlayListener is shared by all instances of this controller. It holds no
         * state, so sharing it between controllers has no effect on any one of them.
         */
        private val AUTO_PLAY_LISTENER = AutoPlayListener()
    }
}

package app.render

import kotlin.jvm.internal.Ref

/** Commits [asset] to [slot] once, unless the zone has been released. */
internal class StartAssetAction(
    private val startedRef: Ref.BooleanRef,
    private val zone: NativePlaylistZone,
    private val slot: ActiveSlot,
    private val asset: PlaylistAsset,
) : () -> Unit {
    override fun invoke() {
        // The flag is shared, so whichever path calls first commits the asset. Later calls and
        // calls after release do nothing.
        if (!startedRef.element && !zone.released) {
            startedRef.element = true
            zone.cancelCommitTimeout()
            // Marks the preload as used up.
            zone.preloadedIndex = -1
            zone.commitSlot(slot, asset)
        }
    }
}

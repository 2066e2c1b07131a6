/*
 * Starts video on a tile as soon as its TextureView surface exists; size and frame callbacks do
 * nothing.
 */
package org.wellalix.adscreens

import android.graphics.SurfaceTexture
import android.view.TextureView

internal class TileVideoSurfaceListener(
    private val startAt: (SurfaceTexture) -> Result<Unit>,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) { startAt(st) }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture) = true
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}

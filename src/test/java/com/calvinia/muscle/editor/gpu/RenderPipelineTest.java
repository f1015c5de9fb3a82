/*
 * Checks the texture pool of RenderPipeline: a texture is handed out again only after it has been
 * released and only for the same width and height. The reference count set by retain and release
 * decides whether recycleTexture returns a texture to the pool.
 */
package com.calvinia.muscle.editor.gpu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderPipelineTest {

    @Test
    public void releasedPassTextureIsReusedOnlyForTheSameSize() {
        RenderPipeline pipeline = new RenderPipeline();
        GLTexture first = pipeline.createTexture(64, 96);
        int id = first.getTextureId();
        first.release();

        // A released texture is not reused for swapped dimensions: 96 by 64 gets a new id, while
        // 64 by 96 gets the old id back.
        GLTexture rotated = pipeline.createTexture(96, 64);
        GLTexture again = pipeline.createTexture(64, 96);

        assertNotEquals(id, rotated.getTextureId());
        assertEquals(id, again.getTextureId());
        // A reused texture starts again with a count of 1.
        assertEquals(1, again.getRefCount());
    }

    @Test
    public void textureStillHeldByAPassIsNotHandedOutAgain() {
        RenderPipeline pipeline = new RenderPipeline();
        GLTexture held = pipeline.createTexture(64, 96);
        held.retain();
        // The extra retain keeps the texture out of the pool; recycling only drops the count back
        // to 1.
        pipeline.recycleTexture(held);

        GLTexture other = pipeline.createTexture(64, 96);
        assertNotEquals(held.getTextureId(), other.getTextureId());
        assertEquals(1, held.getRefCount());

        held.release();
        // Once the last reference is released, the same id is handed out for 64 by 96 again.
        assertEquals(held.getTextureId(), pipeline.createTexture(64, 96).getTextureId());
    }
}

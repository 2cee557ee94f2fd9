/*
 * Builds the Glide singleton for the test application and reads its private decodeFormat field,
 * expecting PREFER_ARGB_8888 from the module that Glide finds through the manifest.
 */
package com.mivorio.dev742675.app874712;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        // The field is private and read by name, so the test depends on Glide keeping that field
        // name.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}

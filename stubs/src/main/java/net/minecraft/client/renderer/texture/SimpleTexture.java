// Stand-in for Minecraft's SimpleTexture: a PNG read from the resources under assets/<ns>/<path>; a texture
// that can't be read shows the missing-texture checkerboard, as in the game.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class SimpleTexture extends AbstractTexture {
    public SimpleTexture(ResourceManager resources, ResourceLocation location) {
        NativeImage image = null;
        Optional<Resource> resource = resources.getResource(location);
        if (resource.isPresent()) {
            try (InputStream in = resource.get().open()) {
                image = NativeImage.read(in);
            } catch (Exception ignored) {
                image = null;
            }
        }
        setImage(image != null ? image : missing());
    }

    private static NativeImage missing() {
        NativeImage image = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                image.setPixelRGBA(x, y, (x < 8) != (y < 8) ? 0xFFF800F8 : 0xFF000000);
            }
        }
        return image;
    }
}

// Stand-in for Minecraft's Level: a dimension's block entities and game time.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class Level {
    private final ResourceKey<Level> dimension;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public long getGameTime() {
        // Nothing in this class advances gameTime, whereas Minecraft's level time grows with each
        // tick.
        return gameTime;
    }
}

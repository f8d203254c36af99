// Stand-in for Minecraft's BlockEntity: a block's stored data at a position.
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}

// Stand-in for Minecraft's ClientLevel: the client's view of a server level, which it mirrors at once.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final ServerLevel source;

    public ClientLevel(ServerLevel source) {
        super(source.dimension(), true);
        this.source = source;
    }

    /**
     * These are always the overworld effects here, whatever the dimension, unlike Minecraft, which
     * picks the effects by the level's dimension type.
     */
    public DimensionSpecialEffects effects() { return DimensionSpecialEffects.OVERWORLD; }
    @Override public long getGameTime() { return source.getGameTime(); }
    @Override public long getDayTime() { return source.getDayTime(); }
    @Override public float getRainLevel(float partialTick) { return source.getRainLevel(partialTick); }
    @Override public BlockState getBlockState(BlockPos pos) { return source.getBlockState(pos); }
}

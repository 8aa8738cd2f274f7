// Stand-in for NeoForge's RenderLevelStageEvent: posted at each stage of drawing the level.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.DeltaTracker;
import net.neoforged.bus.api.Event;

import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Matrix4f modelViewMatrix;
    private final DeltaTracker partialTick;

    public RenderLevelStageEvent(Stage stage, Matrix4f modelViewMatrix, DeltaTracker partialTick) {
        this.stage = stage;
        this.modelViewMatrix = modelViewMatrix;
        this.partialTick = partialTick;
    }

    public Stage getStage() { return stage; }
    public Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    public DeltaTracker getPartialTick() { return partialTick; }

    public record Stage(String name) {
        /**
         * Only AFTER_SKY is defined here, while NeoForge's Stage has a constant for each point of
         * level drawing.
         */
        public static final Stage AFTER_SKY = new Stage("after_sky");
    }
}

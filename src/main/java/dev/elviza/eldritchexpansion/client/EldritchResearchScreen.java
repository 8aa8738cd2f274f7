package dev.elviza.eldritchexpansion.client;

import dev.elviza.eldritchexpansion.network.LearnEldritchSpellPayload;

import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.player.ClientMagicData;
import io.redspace.ironsspellbooks.registries.ItemRegistry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Lists the eldritch spells an eldritch page can teach, which are the ones the server accepts in
 * LearnEldritchSpellPayload. A click on an unlearned spell asks the server to learn it from the
 * page in the given hand; the server decides and uses the page. The screen closes once that hand
 * holds no page.
 */
public class EldritchResearchScreen extends Screen {
    // Eight rows of 22 fit a 240-high window under the title; the 23 spells then take three
    // columns, 372 of a 427-wide window.
    private static final int ROWS = 8;
    private static final int BUTTON_WIDTH = 120;
    // The game's usual button height; rows are 2 apart and columns 4 apart.
    private static final int BUTTON_HEIGHT = 20;
    // The title's top; the buttons start no higher than 14 below it, clear of its 9-high line.
    private static final int TITLE_Y = 12;
    // A pale violet for the eldritch school, readable on the darkened background.
    private static final int TITLE_COLOR = 0xB48CFF;

    private final InteractionHand hand;
    /**
     * Keyed by spell so that each refresh can re-read every button's learned state. The linked map
     * keeps the registry order the buttons were laid out in.
     */
    private final Map<AbstractSpell, Button> spellButtons = new LinkedHashMap<>();

    /**
     * The hand is kept so that tick checks the same hand the page was opened from, and so that
     * learn requests name it.
     */
    public EldritchResearchScreen(Component title, InteractionHand hand) {
        super(title);
        this.hand = hand;
    }

    @Override
    protected void init() {
        // init runs again on every resize, after the screen drops its widgets. Clearing here drops
        // buttons from the old layout.
        spellButtons.clear();
        var spells = SpellRegistry.getEnabledSpells().stream()
                .filter(spell -> LearnEldritchSpellPayload.isUnifiedEldritchSpell(spell.getSpellResource()))
                .toList();
        // Ceiling division: 23 spells over 8 rows give 3 columns. With no matching spells there
        // are 0 columns and no buttons.
        int columns = (spells.size() + ROWS - 1) / ROWS;
        // Each column takes 124 including a 4 gap, and the block is centred. For example, 3
        // columns in a 427-wide window start at (427 - 372) / 2 = 27.
        int left = (this.width - columns * (BUTTON_WIDTH + 4)) / 2;
        // The 176-high block is centred, but a short window pushes it down to 26 rather than over
        // the title.
        int top = Math.max(TITLE_Y + 14, (this.height - ROWS * (BUTTON_HEIGHT + 2)) / 2);
        for (int i = 0; i < spells.size(); i++) {
            AbstractSpell spell = spells.get(i);
            // Spells fill a column top to bottom before the next one starts: index i goes to
            // column i / 8, row i % 8.
            Button button = Button.builder(Component.translatable(spell.getComponentId()), pressed -> learn(spell))
                    .bounds(left + (i / ROWS) * (BUTTON_WIDTH + 4), top + (i % ROWS) * (BUTTON_HEIGHT + 2), BUTTON_WIDTH, BUTTON_HEIGHT)
                    .build();
            spellButtons.put(spell, addRenderableWidget(button));
        }
        // Called here so that the first frame already shows learned spells greyed.
        refreshLearned();
    }

    private boolean isLearned(AbstractSpell spell) {
        // This is the client's synced copy, so it lags the server until the next sync arrives.
        return ClientMagicData.getSyncedSpellData(this.minecraft.player).isSpellLearned(spell);
    }

    private void learn(AbstractSpell spell) {
        // This check only avoids sending a request for a spell already shown as learned; the
        // server still decides.
        if (!isLearned(spell)) {
            PacketDistributor.sendToServer(new LearnEldritchSpellPayload(hand, spell.getSpellId()));
        }
    }

    /**
     * Learned spells are greyed out and can no longer be clicked.
     */
    private void refreshLearned() {
        spellButtons.forEach((spell, button) -> {
            boolean learned = isLearned(spell);
            button.active = !learned;
            button.setMessage(learned
                    ? Component.translatable("ui.eldritch_expansion.research_learned", Component.translatable(spell.getComponentId())).withStyle(ChatFormatting.GRAY)
                    : Component.translatable(spell.getComponentId()));
        });
    }

    @Override
    public void tick() {
        // Closes when there is no player, or when the opening hand no longer holds a page, for
        // example after the server has used it up.
        if (this.minecraft.player == null || !this.minecraft.player.getItemInHand(hand).is(ItemRegistry.ELDRITCH_PAGE.get())) {
            onClose();
            return;
        }
        // Re-read every tick so that a spell the server has just taught greys out once the sync
        // reaches the client.
        refreshLearned();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Drawn after super.render so the title sits above the background.
        guiGraphics.drawCenteredString(this.font, Component.translatable("ui.eldritch_expansion.research_title"), this.width / 2, TITLE_Y, TITLE_COLOR);
    }
}

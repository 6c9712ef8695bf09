package edn.lakeopossmc.simulatedhoses.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A block that holds a {@link LinkFrequency} and shows it in a frequency panel.
 */
public interface FrequencyHolder {

	/**
	 * The link frequency held by this block.
	 */
	LinkFrequency getLinkFrequency();

	/**
	 * Sets the two frequency items.
	 */
	void setFrequencies(ItemStack first, ItemStack second);

	/**
	 * The texture holding the frequency panel.
	 */
	ResourceLocation getFrequencyTexture();

	/**
	 * u of the frequency panel in the above texture.
	 */
	default int getFrequencyPanelU() {
		// Defaults to the texture's left edge; override when the panel sits elsewhere
		// horizontally.
		return 0;
	}

	/**
	 * v of the frequency panel in the above texture.
	 */
	int getFrequencyPanelV();

	/**
	 * v of the two-button strip.
	 */
	default int getFrequencyButtonsV() {
		// Override when the button strip lies on another row of the texture.
		return 72;
	}

	/**
	 * Position and level identify which block the frequency panel edits.
	 */
	BlockPos getBlockPos();

	Level getLevel();

	/**
	 * True once the holder is no longer in the world.
	 */
	boolean isRemoved();
}

package edn.lakeopossmc.simulatedhoses.client;

import com.mojang.blaze3d.platform.Window;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * The Plant Food vision filter: a client-side full-screen post-processing pass,
 * loaded as a {@link PostChain} from a chain JSON. If the chain fails to load, this
 * quietly does nothing.
 */
public final class PlantFoodVisionFilter {
	/**
	 * Chain JSON that is loaded on first use and again after each invalidate().
	 */
	private static final ResourceLocation CHAIN =
			SimulatedHosesMod.asResource("shaders/post/plant_food.json");

	/** Peak mix amount on a full coat — see the shader's {@code Strength} uniform. */
	private static final float MAX_STRENGTH = 0.45f;

	@Nullable
	private static PostChain chain;
	/**
	 * -1 never matches a real window size, so the first chain() call always resizes.
	 */
	private static int chainWidth = -1;
	private static int chainHeight = -1;
	private static boolean failed; // the chain failed to load; don't retry every frame

	private PlantFoodVisionFilter() {
	}

	/** Applies the filter for one frame at the given coat factor, then rebinds the main target. */
	public static void apply(float coat, float partialTick) {
		PostChain post = chain();
		if (post == null) return; // failed to load — degrade to plain vanilla vision
		// Strength scales linearly with the coat: a coat of 1 gives 0.45, a coat of 0.5 gives
		// 0.225.
		post.setUniform("Strength", MAX_STRENGTH * coat);
		post.process(partialTick);
		// Rebind the main target so vanilla rendering continues on it.
		Minecraft.getInstance().getMainRenderTarget().bindWrite(true);
	}

	/** The chain, loaded lazily and resized when the window size changes. */
	@Nullable
	private static PostChain chain() {
		// A failed load stays off until invalidate() clears the flag.
		if (failed) return null;
		Minecraft minecraft = Minecraft.getInstance();
		if (chain == null) {
			try {
				chain = new PostChain(minecraft.getTextureManager(), minecraft.getResourceManager(),
						minecraft.getMainRenderTarget(), CHAIN);
			} catch (Exception e) {
				SimulatedHosesMod.LOGGER.warn("Couldn't load the Plant Food vision shader", e);
				failed = true;
				return null;
			}
			// Forces a resize on a freshly built chain even if the window size hasn't changed.
			chainWidth = -1;
		}
		Window window = minecraft.getWindow();
		if (window.getWidth() != chainWidth || window.getHeight() != chainHeight) {
			chainWidth = window.getWidth();
			chainHeight = window.getHeight();
			chain.resize(chainWidth, chainHeight);
		}
		return chain;
	}

	/**
	 * Drops the cached chain so it's rebuilt (re-reading JSON + shader) on next use.
	 */
	public static void invalidate() {
		if (chain != null) {
			// Close before dropping the reference so the chain's resources are released.
			chain.close();
			chain = null;
		}
		failed = false; // allow retry.
	}
}

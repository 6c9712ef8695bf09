/*
 * Rebuilds Create's rotation network around links that change without a block update. Callers must
 * call beforeUnlink on the affected positions while the old link still stands, change the link,
 * then call relink on them. Both methods work only on server-side, loaded kinetic block entities,
 * gathered by kinetic.
 */
package edn.lakeopossmc.simulatedhoses.blocks;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Keeps Create's rotation network right when one of the mod's own kinetic links (an auger line,
 * a dock, a port pairing, a magnet coupling) appears or goes. Create sees no block update for
 * those, so the blocks on either side are detached while the old link stands and attached again
 * once it has changed, which carries speed and stress across the new links.
 */
public final class KineticLinks {
	private KineticLinks() {
	}

	/** Runs while the old link still stands: drops the speed that came across it. */
	public static void beforeUnlink(@Nullable Level level, @Nullable BlockPos... positions) {
		for (KineticBlockEntity kbe : kinetic(level, positions)) {
			kbe.detachKinetics();
			// Its source may have been across the link, so its own speed goes too.
			kbe.removeSource();
			// Sends the dropped speed to clients at once.
			kbe.sendData();
		}
	}

	/** Runs after the link changed: propagates again through the new links. */
	public static void relink(@Nullable Level level, @Nullable BlockPos... positions) {
		for (KineticBlockEntity kbe : kinetic(level, positions)) {
			// Re-propagates from this block through whatever links now exist.
			kbe.attachKinetics();
			// A line's segments add to its connectors' stress, which the network is told anew.
			if (kbe instanceof FlexibleAugerConnectorBlockEntity connector) connector.refreshStress();
		}
	}

	/** The loaded kinetic block entities at the positions, none on the client. */
	private static List<KineticBlockEntity> kinetic(@Nullable Level level, @Nullable BlockPos... positions) {
		List<KineticBlockEntity> found = new ArrayList<>();
		// Null input or the client side gives an empty list, so both public methods do nothing
		// there.
		if (level == null || level.isClientSide || positions == null) return found;
		for (BlockPos pos : positions) {
			// Null and unloaded positions are skipped, so no unloaded chunk is touched.
			if (pos != null && level.isLoaded(pos) && level.getBlockEntity(pos) instanceof KineticBlockEntity kbe)
				found.add(kbe);
		}
		return found;
	}
}

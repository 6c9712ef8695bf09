package edn.lakeopossmc.simulatedhoses.client;

import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.content.fluids.potion.PotionFluid;

import edn.lakeopossmc.simulatedhoses.HoseFluids;
import edn.lakeopossmc.simulatedhoses.fluids.PlantFoodSounds;
import edn.lakeopossmc.simulatedhoses.hose.SpraySource;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The spray's voice: a stack of looping tracks whose volumes all key off the nozzle's {@link SpraySource#getSprayFraction()}
 * — a flow loop, bubble/whirlpool churn, and a steam hiss and rain bed faded in at higher flow — plus randomized one-shots:
 * lava pops, the occasional potion brew and plant food squishes at the tip. The loops are started by {@link #tick} and stop
 * themselves once the source stops spraying or goes away.
 */
public final class NozzleSpraySound {

	/** Fluid family of the spray; picks the flow loop and biases every layer's pitch. */
	private enum Kind {

		/**
		 * Pitch multiplier 1 keeps the layer pitch ranges unchanged; lava's 0.75 lowers every
		 * layer.
		 */
		WATER(1f),
		LAVA(0.75f),
		POTION(1.12f),
		PLANT_FOOD(0.95f);

		/** Pitch multiplier applied to every layer's pitch range. */
		private final float pitch;

		Kind(float pitch) {
			this.pitch = pitch;
		}

		/** Lava by tag, then plant food, then Create potions; anything else counts as water. */
		private static Kind of(FluidStack fluid) {
			// Order decides ties: a fluid that is both lava-tagged and plant food counts as lava.
			if (fluid.is(FluidTags.LAVA))
				return LAVA;
			if (fluid.is(HoseFluids.PLANT_FOOD.get()))
				return PLANT_FOOD;
			return fluid.getFluid() instanceof PotionFluid ? POTION : WATER;
		}
	}

	/** A nozzle's looping set plus the kind it was built for, so a fluid swap (water↔lava) rebuilds it. */
	private record Playing(Kind kind, Loop[] loops) {

		private boolean anyStopped() {
			for (Loop loop : loops)
				if (loop.isStopped())
					return true;
			return false;
		}

		private void stop() {
			for (Loop loop : loops)
				Minecraft.getInstance().getSoundManager().stop(loop);
		}
	}

	/** Looping voices by source. The loops hold their source, so sets no longer playing are pruned on each tick. */
	private static final Map<SpraySource, Playing> PLAYING = new WeakHashMap<>();

	private static final float FLOW_MIN_VOLUME = 0.12f;
	private static final float FLOW_MAX_VOLUME = 0.33f;
	private static final float BUBBLE_MIN_VOLUME = 0.09f;
	private static final float BUBBLE_MAX_VOLUME = 0.27f;
	/** Volume range of the whirlpool layer. */
	private static final float MIXING_MIN_VOLUME = 0.12f;
	private static final float MIXING_MAX_VOLUME = 0.34f;
	/** The whirlpool's pitch range, low to high. */
	private static final float MIXING_MIN_PITCH = 0.75f;
	private static final float MIXING_MAX_PITCH = 1.5f;
	/** The flow fraction where the steam hiss starts fading in; below it the hiss is silent. */
	private static final float HISS_FROM = 0.35f;
	private static final float HISS_MAX_VOLUME = 0.32f;
	/** The rain bed's loudness at a full plume, faded in above {@link #HISS_FROM} like the hiss. */
	private static final float RAIN_MAX_VOLUME = 0.16f;
	/** Chance per client tick of a pop while lava is sprayed — roughly one every twelve ticks. */
	private static final float LAVA_POP_CHANCE = 1f / 12f;
	/** Chance per client tick of a quiet brew bubble while a potion is sprayed — roughly one every two seconds. */
	private static final float POTION_BREW_CHANCE = 0.025f;
	/** Chance per client tick of a soft squish while plant food is sprayed. */
	private static final float PLANT_FOOD_SQUISH_CHANCE = 1f / 14f;

	/** (Re)starts the ambience when missing, stopped or built for another kind, and plays this tick's one-shots; call once per spraying tick. */
	public static void tick(SpraySource nozzle) {
		// Sets that stopped themselves or that the engine stopped (a world left) are dropped, so their sources can be collected.
		PLAYING.values().removeIf(set -> Arrays.stream(set.loops()).noneMatch(Minecraft.getInstance().getSoundManager()::isActive));
		Kind kind = Kind.of(nozzle.getSprayFluid());
		Playing playing = PLAYING.get(nozzle);
		// One stopped layer rebuilds the whole set. Loops stop themselves when spraying ends, so
		// the next spraying tick restarts them all together.
		if (playing == null || playing.kind() != kind || playing.anyStopped()) {
			// The old set is stopped first so two sets never play over each other.
			if (playing != null)
				playing.stop();
			start(nozzle, kind);
		}
		oneOffs(nozzle, kind);
	}

	private static void start(SpraySource nozzle, Kind kind) {
		// Only lava swaps the flow loop; potion and plant food reuse the water loop and differ
		// only in pitch.
		SoundEvent flow = kind == Kind.LAVA ? SoundEvents.LAVA_AMBIENT : SoundEvents.WATER_AMBIENT;
		// The first three layers have fadeFrom 0 and track the fraction from their minimum volume.
		// The hiss and rain start at 0 volume and stay silent up to HISS_FROM.
		Loop[] loops = {
				new Loop(nozzle, flow, 0f, FLOW_MIN_VOLUME, FLOW_MAX_VOLUME, kind.pitch * 1f, kind.pitch * 1.7f),
				new Loop(nozzle, SoundEvents.BUBBLE_COLUMN_UPWARDS_AMBIENT, 0f, BUBBLE_MIN_VOLUME, BUBBLE_MAX_VOLUME, kind.pitch * 1.2f, kind.pitch * 1.6f),
				new Loop(nozzle, SoundEvents.BUBBLE_COLUMN_WHIRLPOOL_AMBIENT, 0f, MIXING_MIN_VOLUME, MIXING_MAX_VOLUME, kind.pitch * MIXING_MIN_PITCH, kind.pitch * MIXING_MAX_PITCH),
				new Loop(nozzle, AllSoundEvents.STEAM.getMainEvent(),
						HISS_FROM, 0f, HISS_MAX_VOLUME, kind.pitch * 1.3f, kind.pitch * 1.8f),
				// rain bed, faded in above the same threshold as the hiss
				new Loop(nozzle, SoundEvents.WEATHER_RAIN,
						HISS_FROM, 0f, RAIN_MAX_VOLUME, kind.pitch * 1.2f, kind.pitch * 1.7f) };
		for (Loop loop : loops)
			Minecraft.getInstance().getSoundManager().play(loop);
		// Replaces any previous entry for this source.
		PLAYING.put(nozzle, new Playing(kind, loops));
	}

	private static void oneOffs(SpraySource nozzle, Kind kind) {
		Level level = nozzle.getLevel();
		if (level == null)
			return;
		RandomSource rand = level.random;
		float flow = fraction(nozzle);
		// The kinds are exclusive, so at most one one-shot plays per tick. A lava pop at full flow
		// plays at volume 0.22.
		if (kind == Kind.LAVA && rand.nextFloat() < LAVA_POP_CHANCE) {
			Vec3 tip = nozzle.getSprayTip();
			level.playLocalSound(tip.x, tip.y, tip.z, SoundEvents.LAVA_POP,
					nozzle.getSpraySoundSource(), 0.10f + flow * 0.12f, 0.8f + rand.nextFloat() * 0.4f, false);
		} else if (kind == Kind.POTION && rand.nextFloat() < POTION_BREW_CHANCE) {
			Vec3 tip = nozzle.getSprayTip();
			level.playLocalSound(tip.x, tip.y, tip.z, SoundEvents.BREWING_STAND_BREW,
					nozzle.getSpraySoundSource(), 0.06f + flow * 0.06f, 1.3f + rand.nextFloat() * 0.3f, false);
		} else if (kind == Kind.PLANT_FOOD && rand.nextFloat() < PLANT_FOOD_SQUISH_CHANCE)
			PlantFoodSounds.squishLocal(level, nozzle.getSprayTip(), 0.4f + flow * 0.3f);
	}

	private static float fraction(SpraySource nozzle) {
		// Clamped so volume and pitch lerps never leave their configured ranges.
		return Mth.clamp(nozzle.getSprayFraction(), 0f, 1f);
	}

	private static final class Loop extends AbstractTickableSoundInstance {

		private final SpraySource nozzle;
		private final float fadeFrom, minVolume, maxVolume, minPitch, maxPitch;

		private Loop(SpraySource nozzle, SoundEvent sound, float fadeFrom, float minVolume, float maxVolume, float minPitch, float maxPitch) {
			super(sound, nozzle.getSpraySoundSource(), SoundInstance.createUnseededRandom());
			this.nozzle = nozzle;
			this.fadeFrom = fadeFrom;
			this.minVolume = minVolume;
			this.maxVolume = maxVolume;
			this.minPitch = minPitch;
			this.maxPitch = maxPitch;
			// Looping with no delay, so the loop replays without a gap.
			this.looping = true;
			this.delay = 0;
			// Set here so the first play already has the right volume, pitch and position instead
			// of the instance defaults.
			update();
		}

		@Override
		public void tick() {
			// After stopping, this instance stays stopped; NozzleSpraySound.tick notices it
			// through anyStopped and builds fresh loops.
			if (nozzle.getLevel() == null || nozzle.isRemoved() || !nozzle.isSpraying())
				stop();
			else
				update();
		}

		private void update() {
			if (nozzle.getLevel() == null)
				return;
			float fraction = fraction(nozzle);
			// layers with a fade start stay at their minimum volume until the flow fraction passes it
			float swell = fadeFrom <= 0f ? fraction : Mth.clamp((fraction - fadeFrom) / (1f - fadeFrom), 0f, 1f);
			// For example, the hiss at fraction 0.675 has swell (0.675 - 0.35) / 0.65 = 0.5,
			// giving volume 0.16.
			volume = Mth.lerp(swell, minVolume, maxVolume);
			// Pitch follows the raw fraction, not swell, so faded layers still rise in pitch while
			// silent.
			pitch = Mth.lerp(fraction, minPitch, maxPitch);
			Vec3 tip = nozzle.getSprayTip();
			x = tip.x;
			y = tip.y;
			z = tip.z;
		}
	}

	private NozzleSpraySound() {
	}
}

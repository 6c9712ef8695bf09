/*
 * Sends fluid that hits a nozzle impact into consuming open-pipe effects. apply looks up the
 * fluid's registered handler. If that handler's class implements an interface with the simple name
 * ConsumingOpenPipeEffectHandler, its consume method is found by reflection and cached per class,
 * then called with the banked amount, and the amount it reports is subtracted. Fluids tagged
 * experience that have no handler become experience orbs. Progress, owned by the caller, holds the
 * banked fluid and amount and resets when the fluid or its components change.
 */
package edn.lakeopossmc.simulatedhoses.hose;

import com.simibubi.create.api.effect.OpenPipeEffectHandler;

import edn.lakeopossmc.simulatedhoses.SimulatedHosesMod;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * 喷口命中时触发消耗型的开口管道效果：处理器实现了 ConsumingOpenPipeEffectHandler 时通过反射调用其 consume；
 * 没有处理器的经验液体则直接在命中处生成经验球。
 */
public final class NozzleConsumingEffects {

    private static final String CONSUMING_HANDLER = "ConsumingOpenPipeEffectHandler";
    private static final TagKey<Fluid> EXPERIENCE = FluidTags.create(ResourceLocation.fromNamespaceAndPath("c", "experience"));

    /** 每点经验消耗的流体量（mB）。 */
    private static final int MB_PER_EXPERIENCE = 20;

    /** 积攒上限（mB）。 */
    private static final int MAX_BANK = 1000;
    /**
     * Half-width of the box around a block impact, giving a cube 1.5 blocks wide.
     */
    private static final double SPLASH = 0.75;

    /** 按处理器类缓存反射得到的 consume 方法；没有时为空。 */
    private static final Map<Class<?>, Optional<Method>> CONSUME_METHODS = new ConcurrentHashMap<>();

    public static final class Progress {
        private FluidStack fluid = FluidStack.EMPTY;
        private int amount;
    }

    public static void apply(final ServerLevel level, final NozzleJet.Impact impact, final FluidStack fluid, final int flow, final Progress progress) {
        if (fluid.isEmpty() || flow <= 0) {
            return;
        }
        final OpenPipeEffectHandler handler = OpenPipeEffectHandler.REGISTRY.get(fluid.getFluid());
        final Method consume = handler != null ? consumeMethod(handler) : null;
        final boolean looseExperience = handler == null && fluid.is(EXPERIENCE);
        // With no way to use the fluid, the amount is reset but the stored fluid is kept.
        if (consume == null && !looseExperience) {
            progress.amount = 0;
            return;
        }

        if (!FluidStack.isSameFluidSameComponents(progress.fluid, fluid)) {
            // A one-mB copy is kept only to compare fluid and components on later calls.
            progress.fluid = fluid.copyWithAmount(1);
            progress.amount = 0;
        }
        progress.amount = Math.min(progress.amount + flow, MAX_BANK);

        final AABB area = impact.entity() != null
            ? impact.entity().getBoundingBox().inflate(0.375D)
            : new AABB(impact.point(), impact.point()).inflate(SPLASH);
        if (consume != null) {
            // The handler is offered the whole bank as available fluid; whatever it reports using
            // comes off the bank.
            progress.amount -= consume(consume, handler, level, area, fluid.copyWithAmount(progress.amount), progress.amount);
            return;
        }

        // Example: 70 mB gives 3 points, which spends 60 mB and leaves 10 mB banked.
        final int points = progress.amount / MB_PER_EXPERIENCE;
        if (points > 0) {
            ExperienceOrb.award(level, area.getCenter(), points);
            progress.amount -= points * MB_PER_EXPERIENCE;
        }
    }

    /** 调用 consume，返回实际消耗量（限制在 0 到 limit 之间）；失败时返回 0。 */
    private static int consume(final Method consume, final OpenPipeEffectHandler handler, final Level level, final AABB area, final FluidStack available, final int limit) {
        try {
            final Object used = consume.invoke(handler, level, area, available);
            // The clamp keeps the bank from going negative or growing; a result that is not an
            // Integer counts as nothing used.
            return used instanceof Integer amount ? Math.clamp(amount, 0, limit) : 0;
        } catch (final ReflectiveOperationException | RuntimeException e) {
            SimulatedHosesMod.LOGGER.debug("Pressure nozzle could not run consuming pipe effect {}", handler.getClass().getName(), e);
            return 0;
        }
    }

    private static @Nullable Method consumeMethod(final OpenPipeEffectHandler handler) {
        return CONSUME_METHODS.computeIfAbsent(handler.getClass(), type -> {
            // Matching uses the simple name instead of a class reference, so the interface does
            // not have to be on the classpath at compile time.
            if (!implementsByName(type, CONSUMING_HANDLER)) {
                return Optional.empty();
            }
            try {
                final Method method = type.getMethod("consume", Level.class, AABB.class, FluidStack.class);
                method.setAccessible(true);
                return Optional.of(method);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    /**
     * Walks the interfaces recursively, then the superclass chain; the null superclass above
     * Object ends the recursion.
     */
    private static boolean implementsByName(@Nullable final Class<?> type, final String simpleName) {
        if (type == null) {
            return false;
        }
        for (final Class<?> face : type.getInterfaces()) {
            if (face.getSimpleName().equals(simpleName) || implementsByName(face, simpleName)) {
                return true;
            }
        }
        return implementsByName(type.getSuperclass(), simpleName);
    }

    private NozzleConsumingEffects() {
    }
}

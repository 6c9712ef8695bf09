package edn.lakeopossmc.simulatedhoses.mixin;

import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.DyeColor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@code Wolf#setCollarColor} so a Wolf's collar can be set to a {@link DyeColor}.
 */
@Mixin(value = Wolf.class, remap = false)
public interface WolfCollarAccessor {
    /**
     * The mod prefix keeps this invoker's name apart from Wolf's own members.
     */
    @Invoker("setCollarColor")
    void simulatedhoses$setCollarColor(DyeColor color);
}

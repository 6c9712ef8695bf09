package edn.lakeopossmc.simulatedhoses.mixin;

import net.minecraft.world.entity.animal.Cat;
import net.minecraft.world.item.DyeColor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@code Cat#setCollarColor} so a Cat's collar can be set to a {@link DyeColor}.
 */
@Mixin(value = Cat.class, remap = false)
public interface CatCollarAccessor {
    /**
     * The mod prefix keeps this invoker's name apart from Cat's own members.
     */
    @Invoker("setCollarColor")
    void simulatedhoses$setCollarColor(DyeColor color);
}

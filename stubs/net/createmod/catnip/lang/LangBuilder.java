// Stand-in for catnip's LangBuilder: builds a text component piece by piece within a namespace.
package net.createmod.catnip.lang;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class LangBuilder {

    private final String namespace;
    private MutableComponent component;

    public LangBuilder(String namespace) {
        this.namespace = namespace;
    }

    public LangBuilder space() {
        return text(" ");
    }

    public LangBuilder translate(String langKey, Object... args) {
        return add(Component.translatable(namespace + "." + langKey, args));
    }

    public LangBuilder text(String literalText) {
        return add(Component.literal(literalText));
    }

    public LangBuilder add(LangBuilder otherBuilder) {
        return add(otherBuilder.component());
    }

    public LangBuilder add(Component customComponent) {
        MutableComponent part = customComponent.copy();
        component = component == null ? part : component.append(part);
        return this;
    }

    public LangBuilder style(ChatFormatting format) {
        component = component().withStyle(format);
        return this;
    }

    /**
     * When nothing has been added, this stub starts an empty component here, and style gets one
     * the same way; catnip's LangBuilder throws IllegalStateException in both cases.
     */
    public MutableComponent component() {
        if (component == null) component = Component.empty();
        return component;
    }

    public void forGoggles(List<? super MutableComponent> tooltip) {
        forGoggles(tooltip, 0);
    }

    /** Adds the line to a goggle tooltip, indented by 4 + indents spaces. */
    public void forGoggles(List<? super MutableComponent> tooltip, int indents) {
        tooltip.add(Component.literal(" ".repeat(4 + indents)).append(component()));
    }
}

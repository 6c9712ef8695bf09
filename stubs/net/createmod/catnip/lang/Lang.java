// Stand-in for catnip's Lang: makes LangBuilders for a namespace.
package net.createmod.catnip.lang;

public class Lang {

    public static LangBuilder builder(String namespace) {
        return new LangBuilder(namespace);
    }
}

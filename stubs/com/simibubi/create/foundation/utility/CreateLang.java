// Stand-in for Create's CreateLang: LangBuilders in the "create" namespace.
package com.simibubi.create.foundation.utility;

import net.createmod.catnip.lang.Lang;
import net.createmod.catnip.lang.LangBuilder;

public class CreateLang extends Lang {

    public static LangBuilder builder() {
        return builder("create");
    }

    public static LangBuilder translate(String langKey, Object... args) {
        return builder().translate(langKey, args);
    }
}

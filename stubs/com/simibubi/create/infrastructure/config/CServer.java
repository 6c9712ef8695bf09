// Stand-in for Create's CServer: the server config values this mod reads.
package com.simibubi.create.infrastructure.config;

import com.simibubi.create.foundation.config.ConfigBase;

public class CServer extends ConfigBase {

    public final CEquipment equipment = new CEquipment();

    public static class CEquipment extends ConfigBase {
        public final ConfigInt maxPotatoCannonShots = i(200);
    }
}

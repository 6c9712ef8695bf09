// Stand-in for Create's CClient: the client config values this mod reads (goggle overlay placement and colours).
package com.simibubi.create.infrastructure.config;

import com.simibubi.create.foundation.config.ConfigBase;

public class CClient extends ConfigBase {

    public final ConfigInt overlayOffsetX = i(20);
    public final ConfigInt overlayOffsetY = i(0);
    public final ConfigBool overlayCustomColor = b(false);
    public final ConfigInt overlayBackgroundColor = i(0xf0_100010);
    public final ConfigInt overlayBorderColorTop = i(0x50_5000ff);
    public final ConfigInt overlayBorderColorBot = i(0x50_28007f);
}

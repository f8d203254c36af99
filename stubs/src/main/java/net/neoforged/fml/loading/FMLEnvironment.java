// Stand-in for FML's FMLEnvironment: the launcher plays a shipped client game, so dist is CLIENT and production
// is true. production is not final for one reason: a test's own call may set it to false before it loads the mod.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;
    public static boolean production = true;
}

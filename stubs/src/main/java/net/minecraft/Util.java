// Stand-in for Minecraft's Util: the platform's link opener; the launcher has no browser, so the link is printed.
package net.minecraft;

public class Util {
    private static final OS PLATFORM = new OS();

    public static OS getPlatform() {
        return PLATFORM;
    }

    public static class OS {
        public void openUri(String uri) {
            System.out.println("[open link] " + uri);
        }
    }
}

/*
 * Drives the bootstrap's client-tick handler by posting ClientTickEvent.Post on the NeoForge event
 * bus, then checks deferred tasks against counters and the deferred scene open against the current
 * screen. The static block sets the dev environment and calls init before any test runs, so both
 * tests share one registered handler and its queued work.
 */
package com.ixleria;

import static org.junit.jupiter.api.Assertions.*;

import com.ixleria.internal.PerfSceneScreen;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** The bootstrap's per-tick work: deferred client tasks and the deferred perf-scene open. */
class MantaBootstrapTest {
    static {
        // The dev runtime: the licence checks are skipped.
        FMLEnvironment.production = false;
        MantaBootstrap.init(BusBuilder.builder().build());
    }

    /**
     * Each call stands for one client tick, and the tests count ticks through it.
     */
    private static void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Test
    void aDeferredTaskRunsOnceWhenReadyAndIsDroppedAfter600Ticks() {
        AtomicBoolean ready = new AtomicBoolean();
        AtomicInteger runs = new AtomicInteger();
        AtomicInteger timeouts = new AtomicInteger();
        MantaBootstrap.requestDeferredClientTask(ready::get, runs::incrementAndGet, timeouts::incrementAndGet);
        // The readiness check is still false here, so the task must wait rather than run.
        tick();
        assertEquals(0, runs.get());
        ready.set(true);
        tick();
        // The extra tick shows that a task that has run is not run again.
        tick();
        assertEquals(1, runs.get());

        MantaBootstrap.requestDeferredClientTask(() -> false, runs::incrementAndGet, timeouts::incrementAndGet);
        // After 599 failing ticks there is no timeout yet; it arrives within the next two ticks
        // (600 or 601), exactly once, and the run callback is never called.
        for (int i = 0; i < 599; i++) tick();
        assertEquals(0, timeouts.get());
        tick();
        tick();
        assertEquals(1, timeouts.get());
        assertEquals(1, runs.get());
    }

    @Test
    void aSceneOpensOnlyOnceTheChatIsClosed() {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new ChatScreen(""));
        MantaBootstrap.requestDeferredSceneOpen("static-form");
        tick();
        assertInstanceOf(ChatScreen.class, mc.screen);
        // While a chat screen is open the scene stays queued; closing it lets the next tick open
        // PerfSceneScreen.
        mc.setScreen(null);
        tick();
        assertInstanceOf(PerfSceneScreen.class, mc.screen);
    }
}

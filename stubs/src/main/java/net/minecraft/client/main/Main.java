// Stand-in for the game: starts the mods of fabric.mod.json, runs the client at 20 ticks a second and takes
// a player's input from standard input (/COMMAND, key K, type NAME=TEXT, click LABEL, screen, resize W H, wait S).
package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;

public final class Main {
    private static volatile boolean running = true;

    public static void main(String[] args) throws Exception {
        String name = args.length > 1 && args[0].equals("--username") ? args[1] : "Player";
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        class_310 client = new class_310(new class_320(name, uuid));

        var mod = JsonParser.parseReader(new InputStreamReader(
                Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        // Only the client list is read, each entry a class name built by its no-argument
        // constructor; Fabric Loader also accepts other entrypoint forms.
        for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance())
                    .onInitializeClient();
        }
        CommandDispatcher<Object> dispatcher = new CommandDispatcher<>();
        // The registry access is null here, where Fabric passes the game's CommandRegistryAccess.
        ClientCommandRegistrationCallback.EVENT.listeners.forEach(l -> l.register(dispatcher, null));

        Thread input = new Thread(() -> read(client, dispatcher), "input");
        input.setDaemon(true);
        input.start();
        while (running) {
            for (Runnable task; (task = client.tasks.poll()) != null; ) task.run();
            if (client.screen != null) client.screen.method_25393();
            ClientTickEvents.END_CLIENT_TICK.listeners.forEach(l -> l.onEndTick(client));
            Thread.sleep(50);
        }
    }

    private static void read(class_310 client, CommandDispatcher<Object> dispatcher) {
        try (var in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String command = line.trim();
                if (command.startsWith("wait ")) {
                    Thread.sleep((long) (Double.parseDouble(command.substring(5)) * 1000));
                } else {
                    client.execute(() -> run(client, dispatcher, command));
                    Thread.sleep(150);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        client.execute(() -> running = false);
    }

    private static void run(class_310 client, CommandDispatcher<Object> dispatcher, String command) {
        List<class_339> widgets = client.screen == null ? List.of() : client.screen.children;
        String[] words = command.split(" ", 2);
        String arg = words.length > 1 ? words[1] : "";
        if (command.startsWith("/")) {
            try {
                // The source is null here, where Fabric's client commands get a
                // FabricClientCommandSource.
                dispatcher.execute(command.substring(1), null);
            } catch (CommandSyntaxException e) {
                client.field_1705.method_1743().method_1812(
                        class_2561.method_43470(e.getMessage()).method_27694(s -> s.method_36139(0xFF5555)));
            }
        } else if (words[0].equals("key") && arg.length() == 1) {
            class_304.method_1420(Character.toUpperCase(arg.charAt(0)));
        } else if (words[0].equals("type") && arg.contains("=")) {
            String field = arg.substring(0, arg.indexOf('='));
            widgets.stream().filter(w -> w instanceof class_342 f && f.placeholder.startsWith(field)).findFirst()
                    .ifPresent(w -> ((class_342) w).method_1852(arg.substring(arg.indexOf('=') + 1)));
        } else if (words[0].equals("click")) {
            widgets.stream().filter(w -> w.field_22763 && w.method_25369().getString().startsWith(arg)).findFirst()
                    .ifPresent(class_339::method_25306);
        } else if (command.equals("screen") && client.screen != null) {
            client.screen.method_25394(new class_332(), 0, 0, 0);
        } else if (words[0].equals("resize") && client.screen != null) {
            String[] size = arg.split(" ");
            client.width = Integer.parseInt(size[0]);
            client.height = Integer.parseInt(size[1]);
            client.screen.method_25410(client, client.width, client.height);
        } else {
            System.out.println("can't do: " + command);
        }
    }
}

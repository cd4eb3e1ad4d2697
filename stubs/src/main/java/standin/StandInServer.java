// Stand-in for a Bukkit server (no registry here serves one), not a real server; see the README.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Runs in a server folder: loads and enables each jar in plugins/ by its plugin.yml, then takes
 * console lines: a command, a line ending in Tab for completions, "ping", and "stop". The console
 * is the sender of typed commands and holds every permission.
 */
public class StandInServer implements Server, PluginManager, CommandSender {
    private final File folder;
    private final PrintStream out;
    private final String motd;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();

    public StandInServer(File folder, PrintStream out) throws IOException {
        this.folder = folder;
        this.out = out;
        // As a real server, the list shows the motd of server.properties unless a plug-in changes it.
        Properties properties = new Properties();
        File file = new File(folder, "server.properties");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        motd = properties.getProperty("motd", "A Minecraft Server");
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        server.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null && server.console(line)) {
            // each line is handled by console()
        }
        server.stop();
        System.exit(0);
    }

    public void start() {
        File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                Map<String, Object> description;
                try (JarFile jarFile = new JarFile(jar)) {
                    description = new Yaml().load(jarFile.getInputStream(jarFile.getEntry("plugin.yml")));
                }
                String name = description.get("name").toString();
                Map<String, PluginCommand> own = new HashMap<>();
                if (description.get("commands") instanceof Map) {
                    for (Object command : ((Map<?, ?>) description.get("commands")).keySet()) {
                        // Only the plain lower-case name is registered here; Bukkit also registers
                        // aliases and the "pluginname:command" label.
                        own.put(command.toString().toLowerCase(), new PluginCommand());
                    }
                }
                ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main").toString(), true, loader)
                        .getDeclaredConstructor().newInstance();
                plugin.init(this, jar, new File(folder, "plugins/" + name), logger(name), own);
                out.println("Enabling " + name);
                plugin.onEnable();
                plugins.add(plugin);
                commands.putAll(own);
            } catch (Exception e) {
                out.println("Could not load " + jar.getName() + ": " + e);
            }
        }
        out.println("Ready. Type a command, text then Tab to complete, ping, or stop.");
    }

    /** Handles one console line; false once it is "stop". */
    public boolean console(String line) {
        try {
            if (line.endsWith("\t")) {
                out.println(String.join(" ", complete(this, line.substring(0, line.length() - 1))));
            } else if (line.trim().equals("ping")) {
                out.println(ping());
            } else if (line.trim().equals("stop")) {
                return false;
            } else if (!line.isBlank()) {
                dispatchCommand(this, line);
            }
        } catch (RuntimeException e) {
            out.println("Error: " + e);
        }
        return true;
    }

    /** The MOTD that a client's server list shows. */
    public String ping() {
        ServerListPingEvent event = new ServerListPingEvent(motd);
        callEvent(event);
        return event.getMotd();
    }

    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** Completions for the text before the cursor; a trailing space leaves an empty last argument. */
    public List<String> complete(CommandSender sender, String text) {
        String[] words = text.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        return command == null ? new ArrayList<>()
                : command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
        }
        plugins.clear();
        handlers.clear();
    }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here and priority is ignored, unlike Bukkit, which also
        // takes non-public declared handler methods.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new SimpleEntry<>(listener, method));
            }
        }
    }

    @Override
    public void callEvent(Event event) {
        // Handlers run in registration order here, unlike Bukkit, which orders them by their
        // EventPriority.
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (ReflectiveOperationException e) {
                    // As a server does, a failing handler is reported and the event goes on.
                    out.println("Could not pass " + event.getClass().getSimpleName() + ": " + e.getCause());
                }
            }
        }
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    @Override
    public void sendMessage(String message) {
        out.println(message);
    }
}

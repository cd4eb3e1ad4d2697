package com.Welbetix.motdchanger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point and ping listener. It keeps colour-translated MOTDs and the currentIndex that
 * pings read, and rotation moves that index on a separate executor thread, so the rotation task,
 * pings and the methods that change them hold this plugin's lock.
 */
public class MOTDChanger extends JavaPlugin implements Listener {

    // Stands in for an empty list, both after a load and after the last removal.
    private static final String DEFAULT_MOTD = ChatColor.GOLD + "A Minecraft Server" + ChatColor.GRAY + " | " +
            ChatColor.GREEN + "Custom MOTD!";

    private List<String> motdList;
    private boolean randomMode;
    private int currentIndex;
    private long rotationInterval;
    private ScheduledExecutorService scheduler;
    private String serverPropertiesPath;
    private Properties serverProperties;
    private boolean updateServerProperties;
    private Random random;

    @Override
    public void onEnable() {
        // Save default config if it doesn't exist
        saveDefaultConfig();

        // Load configuration
        loadConfiguration();

        // Register events
        getServer().getPluginManager().registerEvents(this, this);

        // Register command
        getCommand("motd").setExecutor(new MOTDCommand(this));

        // Initialize random generator
        random = new Random();

        // Set initial random index if in random mode
        if (randomMode) {
            // nextInt needs a positive bound; loadConfiguration always leaves at least one entry,
            // so the size here is at least 1.
            currentIndex = random.nextInt(motdList.size());
        } else {
            currentIndex = 0;
        }

        // Start rotation if enabled
        if (rotationInterval > 0) {
            startRotation();
        }

        getLogger().info("MOTDChanger has been enabled successfully!");
    }

    @Override
    public void onDisable() {
        if (scheduler != null) {
            scheduler.shutdown();
        }

        getLogger().info("MOTDChanger has been disabled.");
    }

    public void loadConfiguration() {
        FileConfiguration config = getConfig();

        // Load MOTD list
        motdList = new ArrayList<>();
        List<String> configMotdList = config.getStringList("motds");

        // Process colors
        for (String motd : configMotdList) {
            motdList.add(ChatColor.translateAlternateColorCodes('&', motd));
        }

        // Add a default MOTD if the list is empty
        if (motdList.isEmpty()) {
            // This fallback keeps the list non-empty after every load, so index 0 and
            // nextInt(size) stay valid.
            motdList.add(DEFAULT_MOTD);
        }

        // Load other settings
        randomMode = config.getBoolean("random-mode", false);
        rotationInterval = config.getLong("rotation-interval", 0);
        updateServerProperties = config.getBoolean("update-server-properties", false);

        // Initialize server.properties file if needed
        if (updateServerProperties) {
            serverPropertiesPath = config.getString("server-properties-path", "server.properties");

            // Fall back to the default path if none is configured
            if (serverPropertiesPath.isEmpty()) {
                serverPropertiesPath = "server.properties";
            }

            // Check if the file exists and is writable
            File serverPropertiesFile = new File(serverPropertiesPath);
            // The file is loaded only if it exists and is writable; otherwise updates stay off
            // until the next load.
            if (serverPropertiesFile.exists() && serverPropertiesFile.canWrite()) {
                serverProperties = new Properties();
                try (FileInputStream in = new FileInputStream(serverPropertiesFile)) {
                    serverProperties.load(in);
                } catch (IOException e) {
                    getLogger().log(Level.SEVERE, "Error reading server.properties", e);
                    // A failed read turns updates off, so rotations never write back a partially
                    // loaded copy.
                    updateServerProperties = false;
                }
            } else {
                getLogger().warning("Cannot access server.properties file. Disabling server.properties updates.");
                updateServerProperties = false;
            }
        }
    }

    private void startRotation() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first change comes one interval after start, then repeats every interval; with 30
        // the MOTD switches at 30s, 60s, 90s.
        scheduler.scheduleAtFixedRate(() -> {
            // The same lock as the commands and pings, so a tick never stores an index for a list
            // that a removal or reload has just shrunk.
            synchronized (this) {
                // Sequential mode wraps with modulo; with 3 entries, index 2 moves to 0.
                if (randomMode) {
                    // Get a different random MOTD
                    int newIndex;
                    // Draws again until the index differs; with a single entry the size check ends
                    // the loop after one draw.
                    do {
                        newIndex = random.nextInt(motdList.size());
                    } while (motdList.size() > 1 && newIndex == currentIndex);

                    currentIndex = newIndex;
                } else {
                    // Cycle to the next MOTD
                    currentIndex = (currentIndex + 1) % motdList.size();
                }

                // Update server.properties if enabled
                String newMotd = motdList.get(currentIndex);
                if (updateServerProperties) {
                    updateServerPropertiesMOTD(newMotd);
                }
            }

        }, rotationInterval, rotationInterval, TimeUnit.SECONDS);
    }

    private void updateServerPropertiesMOTD(String motd) {
        // Only set when the file was readable at some load.
        if (serverProperties == null) {
            return;
        }

        // Strip color codes for server.properties
        String plainMotd = ChatColor.stripColor(motd);

        // Update the property
        serverProperties.setProperty("motd", plainMotd);

        // Save the properties file
        try (FileOutputStream out = new FileOutputStream(serverPropertiesPath)) {
            // Rewrites the whole file from the copy loaded at startup, with the comment and a
            // timestamp line at the top.
            serverProperties.store(out, "Updated by MOTDChanger plugin");
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Error writing to server.properties", e);
        }
    }

    @EventHandler
    public synchronized void onServerPing(ServerListPingEvent event) {
        // Called on every list ping and reads whatever index the rotation last set.
        event.setMotd(motdList.get(currentIndex));
    }

    public List<String> getMotdList() {
        return motdList;
    }

    public boolean isRandomMode() {
        return randomMode;
    }

    public void setRandomMode(boolean randomMode) {
        this.randomMode = randomMode;
        // The rotation task reads the flag on each run, so the change applies from its next tick
        // and also persists in the config.
        getConfig().set("random-mode", randomMode);
        saveConfig();
    }

    public synchronized void setCurrentMotd(int index) {
        // Out-of-range indexes are ignored without feedback; the command checks the range first.
        if (index >= 0 && index < motdList.size()) {
            currentIndex = index;

            // Update server.properties if enabled
            String newMotd = motdList.get(currentIndex);
            if (updateServerProperties) {
                updateServerPropertiesMOTD(newMotd);
            }
        }
    }

    public synchronized void reloadMotdConfig() {
        reloadConfig();

        if (scheduler != null) {
            // Without shutdown the old executor would keep firing alongside the new one started
            // below.
            scheduler.shutdown();
            scheduler = null;
        }

        loadConfiguration();

        // The reloaded list may be shorter than before
        if (currentIndex >= motdList.size()) {
            currentIndex = 0;
        }

        if (rotationInterval > 0) {
            startRotation();
        }
    }

    public synchronized String getCurrentMotd() {
        return motdList.get(currentIndex);
    }

    public synchronized void addMotd(String motd) {
        // Process colors
        String coloredMotd = ChatColor.translateAlternateColorCodes('&', motd);
        motdList.add(coloredMotd);

        // Save to config
        List<String> configMotds = new ArrayList<>();
        for (String m : motdList) {
            // Colour codes are stored back in & form, so the next load translates them again.
            configMotds.add(m.replace('§', '&'));
        }
        getConfig().set("motds", configMotds);
        saveConfig();
    }

    public synchronized boolean removeMotd(int index) {
        if (index >= 0 && index < motdList.size()) {
            motdList.remove(index);

            // Save to config
            List<String> configMotds = new ArrayList<>();
            for (String m : motdList) {
                configMotds.add(m.replace('§', '&'));
            }
            getConfig().set("motds", configMotds);
            saveConfig();

            // As after a load, the fallback stands in for an emptied list, so pings and rotation
            // always find an entry at index 0 and nextInt(size) keeps a positive bound.
            if (motdList.isEmpty()) {
                motdList.add(DEFAULT_MOTD);
            }

            // Update current index if needed
            if (currentIndex >= motdList.size()) {
                // After removing the last entry, the index points to the new last one; for
                // example, size 3 at index 2 becomes size 2 at index 1.
                currentIndex = motdList.size() - 1;
                if (currentIndex < 0) {
                    currentIndex = 0;
                }
            }

            return true;
        }
        return false;
    }
}

/*
 * Process-wide configuration drawing on two sources: capability and enhanced-service name sets
 * kept in a private SharedPreferences file, and server fields (name/value options and SIP
 * settings) decoded by Gson. getInstance builds the single instance from the first Context it
 * receives and ignores later ones. Option values can be looked up by name only after
 * loadConfigValues copies them into configValues. The service set changes in memory through
 * setEnabledEnhancedServices and is written to storage only when saveSettings runs.
 */
package com.zenvavan.glocomgo.pw.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PbxwareConfig extends PwResponse {

    private static PbxwareConfig instance;

    private Set<String> capabilities;
    private Set<String> enabledEnhancedServices;

    private Map<String, String> configValues = new HashMap<>();
    private SharedPreferences preferences;

    @SerializedName("fields")
    private List<ConfigOption> configOptions = new ArrayList<>();

    @SerializedName("sip_config")
    private SipConfig sipConfig;
    
    private PbxwareConfig(Context context) {
        preferences = context.getSharedPreferences("pbxware_config", Context.MODE_PRIVATE);
        // Keys match those saveSettings writes; missing keys give empty sets.
        this.capabilities = preferences.getStringSet("capabilities", new HashSet<>());
        this.enabledEnhancedServices = preferences.getStringSet("enabledEnhancedServices", new HashSet<>());
    }

    public static PbxwareConfig getInstance(Context context) {
        if (instance == null) {
            instance = new PbxwareConfig(context);
        }
        return instance;
    }

    /**
     * An empty value gives 0; otherwise the text is parsed, so "44" gives 44 and a non-numeric
     * value throws NumberFormatException.
     */
    public int getCountryPrefix() {
        String countryPrefix = getConfigValue("country_prefix");

        if(countryPrefix != null && !countryPrefix.equals("")) {
            return Integer.parseInt(countryPrefix);
        }

        return 0;
    }

    /**
     * Unknown keys give an empty string, but a key stored with a null value still returns null.
     */
    public String getConfigValue(String key) {
        if (configValues.containsKey(key)) {
            return configValues.get(key);
        }
        return "";
    }

    public SipConfig getSipConfig() {
        return sipConfig;
    }

    public boolean isServiceEnabled(String service) {
        return enabledEnhancedServices.contains(service);
    }

    public void loadConfigValues() {
        // Rebuilt from scratch each call; when names repeat, the later option overwrites the
        // earlier one.
        configValues = new HashMap<>();
        for (ConfigOption configOption : configOptions) {
            configValues.put(configOption.getName(), configOption.getValue());
        }
    }

    /**
     * Returns this for chaining; the set is not persisted until saveSettings is called.
     */
    public PbxwareConfig setEnabledEnhancedServices(Set<String> set) {
        this.enabledEnhancedServices = set;
        return this;
    }

    public void saveSettings() {
        // apply saves the change in the background without blocking the caller.
        preferences.edit()
                .putStringSet("capabilities", capabilities)
                .putStringSet("enabledEnhancedServices", enabledEnhancedServices)
                .apply();
    }


    /**
     * One name/value pair from the fields array, copied into configValues by loadConfigValues.
     */
    public static class ConfigOption {

        @SerializedName("name")
        private String name;

        @SerializedName("value")
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * SIP server settings; external and udpPort are decoded but have no getters.
     */
    public static class SipConfig {
        @SerializedName("external")
        private boolean external;

        @SerializedName("server")
        private String server;

        @SerializedName("tcp_port")
        private int tcpPort;

        @SerializedName("tls_port")
        private int tlsPort;

        @SerializedName("udp_port")
        private int udpPort;

        public String getServer() {
            return server;
        }

        public int getTcpPort() {
            return tcpPort;
        }

        public int getTlsPort() {
            return tlsPort;
        }
    }
}
